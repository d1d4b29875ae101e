/*
 * Hosts the Compose App with the saved app language and keeps the screen awake while in the
 * foreground. On the mobile device type the system bars are hidden and return only on an edge
 * swipe, while other types keep them visible. A device-type listener is registered in onStart and
 * released in onStop, so a type change while the activity is visible reapplies the bar mode at
 * once.
 */
package com.belbenix.p2pvip

import android.content.Context
import android.os.Bundle
import android.view.WindowManager

import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.belbenix.p2pvip.data.NetworkClients
import com.belbenix.p2pvip.data.PreferenceManager
import com.belbenix.p2pvip.ui.App

class MainActivity : ComponentActivity() {
    private val prefs: PreferenceManager by lazy {
        PreferenceManager(applicationContext)
    }
    private var unregisterDeviceTypeListener: (() -> Unit)? = null

    override fun attachBaseContext(newBase: Context) {
        // The lazy prefs field reads applicationContext, which is not available before the base
        // context is attached, so a separate PreferenceManager reads the language from the
        // incoming context.
        val prefs = PreferenceManager(newBase.applicationContext)
        super.attachBaseContext(LocaleHelper.wrapContext(newBase, prefs.getAppLanguage()))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Installed before super.onCreate and setContent, so the clients exist before the first
        // composition runs.
        NetworkClients.install(applicationContext)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            App()
        }
    }

    override fun onStart() {
        super.onStart()
        unregisterDeviceTypeListener = prefs.addDeviceTypeChangeListener {
            applyImmersiveForDeviceType()
        }
    }

    override fun onStop() {
        // Clearing the stored unregister function after calling it prevents a second removal and
        // lets onStart register a fresh listener.
        unregisterDeviceTypeListener?.invoke()
        unregisterDeviceTypeListener = null
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        applyImmersiveForDeviceType()
    }

    override fun onPause() {
        // Restores the bars on leaving so the paused window does not keep the immersive state.
        clearMobileImmersiveBars()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onPause()
    }

    /** Celular: app ocupa a tela toda; barras aparecem só com swipe das bordas. TV/Box: sempre barras visíveis. */
    private fun applyImmersiveForDeviceType() {
        if (prefs.getDeviceType() != "mobile") {
            showSystemBarsForNonMobile()
            return
        }
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    private fun showSystemBarsForNonMobile() {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.show(WindowInsetsCompat.Type.systemBars())
    }

    private fun clearMobileImmersiveBars() {
        if (prefs.getDeviceType() != "mobile") return
        showSystemBarsForNonMobile()
    }
}
