/*
 * Drives MainActivity from a clean first start through onboarding, login, panel sync and a
 * relaunch from cache, against a FakeServers instance that pointSettingsAt wires in. Field
 * initialisers run before the compose rule launches the activity, so the fake is already serving
 * at launch. Nothing is saved beforehand, so every test starts at the device type screen except
 * the disk cache test, which saves a login and relaunches.
 */
package com.belbenix.p2pvip.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belbenix.p2pvip.FakeServers
import com.belbenix.p2pvip.MainActivity
import com.belbenix.p2pvip.PASS
import com.belbenix.p2pvip.USER
import com.belbenix.p2pvip.data.CatalogDiskCache
import com.belbenix.p2pvip.data.Category
import com.belbenix.p2pvip.data.PreferenceManager
import com.belbenix.p2pvip.pointSettingsAt
import com.belbenix.p2pvip.saveLogin
import com.belbenix.p2pvip.waitFor
import com.belbenix.p2pvip.waitForText
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppFlowTest {
    private val fake = FakeServers().start().also { pointSettingsAt(it) }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * This is a getter, so each read builds a new PreferenceManager over what the app has stored.
     */
    private val prefs get() = PreferenceManager(ApplicationProvider.getApplicationContext())

    @After
    fun stop() = fake.server.shutdown()

    /**
     * Chooses "Telemóvel" on the device type screen and returns once the login form shows
     * "CONECTAR".
     */
    private fun pastOnboarding() {
        rule.waitForText("Selecione seu tipo de dispositivo")
        rule.onNodeWithText("Telemóvel").performClick()
        rule.onNodeWithText("Confirmar").performClick()
        rule.waitForText("CONECTAR")
    }

    @Test
    fun firstStartStoresTheDeviceTypeThenLoginReachesTheMainScreen() {
        pastOnboarding()
        // The "Telemóvel" choice is expected to be stored as "mobile".
        assertEquals("mobile", prefs.getDeviceType())
        // The form shows the panel's first server, whose URL is the fake's base without the
        // trailing slash after "{base}" is replaced.
        rule.waitForText(fake.base.trimEnd('/'))
        rule.onNodeWithText("Utilizador").performTextInput(USER)
        rule.onNodeWithText("Senha").performTextInput(PASS)
        rule.onNodeWithText("CONECTAR").performClick()
        rule.waitForText("USUÁRIO")
        assertEquals(USER, prefs.getUser())
        // After login the app is expected to load the catalogue; the series categories request is
        // awaited before the user name is looked for.
        waitFor { fake.saw("get_series_categories") }
        rule.waitForText(USER)
    }

    @Test
    fun loginErrorsAreShown() {
        pastOnboarding()
        rule.waitForText(fake.base.trimEnd('/'))
        rule.onNodeWithText("Utilizador").performTextInput(USER)
        rule.onNodeWithText("CONECTAR").performClick()
        // With no password the form is expected to refuse the login before any request is made.
        rule.waitForText("Informe a senha")
        rule.onNodeWithText("Senha").performTextInput("wrong")
        rule.onNodeWithText("CONECTAR").performClick()
        // A wrong password makes the fake answer the login call with auth 0, which the form shows
        // as invalid credentials.
        rule.waitForText("Usuário ou senha inválidos")
        // Setting the account's password to "wrong" lets the typed credentials pass the fake's
        // check, so the "login" route is reached and its "HTTP 429" body answers with that status,
        // which the form should show.
        fake.accounts[USER] = "wrong"
        fake.routes["login"] = "HTTP 429"
        rule.onNodeWithText("CONECTAR").performClick()
        rule.waitForText("HTTP 429")
        // None of the failed attempts saved a user.
        assertEquals("", prefs.getUser())
    }

    @Test
    fun deadServersAreSkippedInThePanelsOrder() {
        // Starting and then shutting down a MockWebServer gives a URL on which nothing listens.
        val dead = MockWebServer().apply { start(); shutdown() }.url("/").toString()
        // The dead server comes first, and "{base}" in the second entry becomes the fake's URL.
        fake.routes["/panel"] = """{"ok":true,"dns_list":[{"url":"$dead"},{"url":"{base}"}]}"""
        pastOnboarding()
        rule.onNodeWithContentDescription("Sincronizar com o painel").performClick()
        // After the sync the form shows the first entry, which is the dead one.
        rule.waitForText(dead.trimEnd('/'))
        rule.onNodeWithText("Utilizador").performTextInput(USER)
        rule.onNodeWithText("Senha").performTextInput(PASS)
        rule.onNodeWithText("CONECTAR").performClick()
        rule.waitForText("USUÁRIO")
        // Login is expected to skip the dead entry and use the second, saving its URL and index 1.
        assertEquals(fake.base.trimEnd('/'), prefs.getUrl())
        assertEquals(1, prefs.getDnsSelectedIndex())
    }

    @Test
    fun theSyncIconAppliesTheNewPanelConfigOrShowsWhyNot() {
        pastOnboarding()
        // Changing login_mode to "code" should make the form show a code field after the sync.
        fake.routes["/panel"] = fake.routes["/panel"]!!.replace("user_pass", "code")
        rule.onNodeWithContentDescription("Sincronizar com o painel").performClick()
        rule.waitForText("Código")
        // A route body of "HTTP 500" answers with that status, and the form is expected to display
        // it.
        fake.routes["/panel"] = "HTTP 500"
        rule.onNodeWithContentDescription("Sincronizar com o painel").performClick()
        rule.waitForText("HTTP 500")
        // An ok panel with an empty DNS list brings back the username form, but login then fails
        // because there is no server URL.
        fake.routes["/panel"] = """{"ok":true,"dns_list":[]}"""
        rule.onNodeWithContentDescription("Sincronizar com o painel").performClick()
        rule.waitForText("Utilizador")
        rule.onNodeWithText("Utilizador").performTextInput(USER)
        rule.onNodeWithText("Senha").performTextInput(PASS)
        rule.onNodeWithText("CONECTAR").performClick()
        rule.waitForText("Sem URL do servidor")
    }

    @Test
    fun theCatalogIsRestoredFromDiskWhenTheServerFails() {
        // Saves a login so that the relaunched activity starts logged in.
        saveLogin(fake)
        // The entry is keyed by the base without its trailing slash, then "|", then the user.
        CatalogDiskCache(ApplicationProvider.getApplicationContext())
            .writeLiveCategories(fake.base.trimEnd('/') + "|" + USER, listOf(Category("9", "Do disco", 0)))
        fake.routes["get_live_categories"] = "HTTP 500"
        // Destroys the rule's activity so that a new one launches with the saved login; since live
        // categories now answer 500, "Do disco" can only come from the disk cache.
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor { rule.onAllNodesWithContentDescription("live").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithContentDescription("live").performClick()
            rule.waitForText("Do disco")
        }
    }
}
