package com.belbenix.p2pvip

import android.content.Intent
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belbenix.p2pvip.data.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class StartupTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val prefs = PreferenceManager(app)

    @Test
    fun bootStartsTheAppOnlyWhenAskedAndLoggedIn() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        prefs.saveLogin("http://a", "u", "p", true)
        BootCompletedReceiver().onReceive(app, boot)
        assertNull(shadowOf(app).nextStartedActivity)
        prefs.setLaunchOnBoot(true)
        BootCompletedReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(shadowOf(app).nextStartedActivity)
        BootCompletedReceiver().onReceive(app, boot)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        prefs.clear()
        BootCompletedReceiver().onReceive(app, boot)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    private fun barsVisible(deviceType: String): Boolean {
        prefs.setDeviceType(deviceType)
        var visible = false
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            s.onActivity {
                visible = ViewCompat.getRootWindowInsets(it.window.decorView)!!.isVisible(WindowInsetsCompat.Type.statusBars())
            }
        }
        return visible
    }

    @Test
    fun mobileHidesTheSystemBarsTvKeepsThem() {
        assertEquals(true, barsVisible("tv"))
        assertEquals(false, barsVisible("mobile"))
    }
}
