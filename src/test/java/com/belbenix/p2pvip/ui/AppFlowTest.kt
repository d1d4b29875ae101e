package com.belbenix.p2pvip.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belbenix.p2pvip.FakeServers
import com.belbenix.p2pvip.MainActivity
import com.belbenix.p2pvip.PASS
import com.belbenix.p2pvip.USER
import com.belbenix.p2pvip.data.PreferenceManager
import com.belbenix.p2pvip.pointSettingsAt
import com.belbenix.p2pvip.waitFor
import com.belbenix.p2pvip.waitForText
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

    private val prefs get() = PreferenceManager(ApplicationProvider.getApplicationContext())

    @After
    fun stop() = fake.server.shutdown()

    private fun pastOnboarding() {
        rule.waitForText("Selecione seu tipo de dispositivo")
        rule.onNodeWithText("Telemóvel").performClick()
        rule.onNodeWithText("Confirmar").performClick()
        rule.waitForText("CONECTAR")
    }

    @Test
    fun firstStartStoresTheDeviceTypeThenLoginReachesTheMainScreen() {
        pastOnboarding()
        assertEquals("mobile", prefs.getDeviceType())
        rule.waitForText(fake.base)
        rule.onNodeWithText("Utilizador").performTextInput(USER)
        rule.onNodeWithText("Senha").performTextInput(PASS)
        rule.onNodeWithText("CONECTAR").performClick()
        rule.waitForText("USUÁRIO")
        assertEquals(USER, prefs.getUser())
        waitFor { fake.saw("get_series_categories") }
        rule.waitForText(USER)
    }

    @Test
    fun loginErrorsAreShown() {
        pastOnboarding()
        rule.waitForText(fake.base)
        rule.onNodeWithText("Utilizador").performTextInput(USER)
        rule.onNodeWithText("CONECTAR").performClick()
        rule.waitForText("Informe a senha")
        rule.onNodeWithText("Senha").performTextInput("wrong")
        rule.onNodeWithText("CONECTAR").performClick()
        rule.waitForText("Usuário ou senha inválidos")
        assertEquals("", prefs.getUser())
    }
}
