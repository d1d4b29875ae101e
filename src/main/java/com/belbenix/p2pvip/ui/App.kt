/*
 * Chooses one of four screens from a saved string and builds the matching UI. The preferences,
 * panel repository and catalog cache are remembered once and shared by every screen. A session
 * counter keys the login and main view models, so logging out yields fresh instances. Playback
 * details reach the player through PendingPlayback, which is written just before the screen
 * switches.
 */
package com.belbenix.p2pvip.ui

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.belbenix.p2pvip.data.CatalogDiskCache
import com.belbenix.p2pvip.data.PanelConfigRepository
import com.belbenix.p2pvip.data.PreferenceManager

/**
 * The app's navigation: onboarding until a device type is chosen, then login until a user is
 * saved, then the main screen and the player it opens.
 */
@Composable
fun App() {
    val context = LocalContext.current
    val prefs = remember { PreferenceManager(context.applicationContext) }
    val panelRepository = remember { PanelConfigRepository() }
    val catalogCache = remember { CatalogDiskCache(context.applicationContext) }
    // Computed once and kept by rememberSaveable, so rotation and activity recreation keep the
    // current screen instead of deriving it again.
    var screen by rememberSaveable {
        // Runs before the checks below so they read the migrated device type.
        prefs.migrateLegacyDeviceTypeIfLoggedIn()
        mutableStateOf(
            when {
                !prefs.hasDeviceTypeBeenChosen() -> "onboarding"
                prefs.getUser().isBlank() -> "login"
                else -> "main"
            }
        )
    }
    // Each login gets a new MainViewModel, since it reads the credentials once.
    var session by rememberSaveable { mutableIntStateOf(0) }

    // Any value other than onboarding and login, including player, lands in the else branch.
    when (screen) {
        "onboarding" -> DeviceTypeOnboardingScreen(prefs, panelRepository) {
            // A user who is already saved skips straight to the main screen.
            screen = if (prefs.getUser().isBlank()) "login" else "main"
        }
        "login" -> {
            val loginViewModel: LoginViewModel = viewModel(
                key = "login$session",
                factory = viewModelFactory { initializer { LoginViewModel(prefs, panelRepository, catalogCache) } },
            )
            LoginScreen(loginViewModel) { screen = "main" }
        }
        else -> {
            // The player branch uses this same key, so one MainViewModel survives a trip to the
            // player and back.
            val mainViewModel: MainViewModel = viewModel(
                key = "main$session",
                factory = MainViewModelFactory(prefs, panelRepository, catalogCache),
            )
            if (screen == "player") {
                PlayerScreen(
                    url = PendingPlayback.streamUrl,
                    title = PendingPlayback.title,
                    isLive = PendingPlayback.isLive,
                    preferredPlayer = mainViewModel.preferredPlayer,
                    onBack = {
                        mainViewModel.restoreMainTabAfterPlayer()
                        screen = "main"
                    },
                )
            } else {
                // Bumping session before showing login means the next login and main screens get
                // new view models instead of ones still holding the old credentials.
                MainScreen(
                    viewModel = mainViewModel,
                    onLogout = {
                        prefs.clear()
                        session++
                        screen = "login"
                    },
                    onPlayStream = { url, title, isLive, streamId ->
                        PendingPlayback.streamUrl = url
                        PendingPlayback.title = title
                        PendingPlayback.isLive = isLive
                        PendingPlayback.liveStreamId = streamId
                        mainViewModel.anchorMainTabBeforePlayer()
                        screen = "player"
                    },
                    onLanguageChanged = { (context as? Activity)?.recreate() },
                )
            }
        }
    }
}
