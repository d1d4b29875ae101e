/*
 * Logged-in tests of the settings tab: the language switch, hiding the sidebar, logout and the
 * code-mode password override. The init block runs after LoggedInTest's initialisers but before
 * the rule launches the activity. As a result, the panel is already in code mode and stream 11 is
 * already a favourite when the app starts.
 */
package com.belbenix.p2pvip.ui

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belbenix.p2pvip.LoggedInTest
import com.belbenix.p2pvip.R
import com.belbenix.p2pvip.USER
import com.belbenix.p2pvip.hasText
import com.belbenix.p2pvip.waitFor
import com.belbenix.p2pvip.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsTabTest : LoggedInTest() {
    // The panel asks for code mode; only the last test logs in again.
    init {
        fake.routes["/panel"] = fake.routes["/panel"]!!.replace("user_pass", "code")
        prefs.toggleLiveFavoriteStreamId(11)
    }

    private fun openSettings() {
        openTab("settings")
        rule.waitForText("Configurações")
    }

    /**
     * Scrolls to the node first, because settings entries may lie off screen.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun languageRebuildsTheActivityInEnglishAndBack() {
        openSettings()
        val before = rule.activity
        click("English")
        rule.waitForText("Log out")
        // The language change is expected to recreate the activity, so rule.activity is a new
        // instance.
        assertFalse(before === rule.activity)
        assertFalse(rule.hasText("Sair"))
        click("Português")
        rule.waitForText("Sair")
        assertFalse(rule.hasText("Log out"))
    }

    @Test
    fun hideSidebarRemovesTheSidebar() {
        openSettings()
        click("Ocultar barra lateral")
        // Both sidebar icons, found by content description, must be gone.
        waitFor { !has("settings") && !has("home") }
    }

    @Test
    fun logoutForgetsTheCredentialsButKeepsFavourites() {
        openSettings()
        click("Sair")
        rule.waitForText("CONECTAR")
        assertEquals("", prefs.getUser())
        // Favourite 11, set in init, survives the logout.
        assertEquals(setOf(11), prefs.getLiveFavoriteIds())
    }

    @Test
    fun theCodePasswordOverrideIsWhatACodeLoginSends() {
        openSettings()
        // The override is typed with spaces around it; the request checked below shows it was sent
        // as "mine".
        rule.onNodeWithText("Senha do modo código").performScrollTo().performTextInput(" mine ")
        click("Salvar")
        click("Sair")
        // The code field's label comes from a string resource, and after logout the form is in
        // code mode because of the panel route set in init.
        val code = rule.activity.getString(R.string.login_code)
        rule.waitForText(code)
        rule.onNodeWithText(code).performTextInput(USER)
        rule.onNodeWithText("CONECTAR").performClick()
        waitFor { fake.seen.any { "username=$USER" in it && "password=mine" in it } }
        // Once an override is set, the panel's default "codepass" is never sent.
        assertFalse(fake.seen.any { "password=codepass" in it })
    }
}
