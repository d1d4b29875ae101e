/*
 * Sign-in screen that renders LoginViewModel state and sends input back to it. The text fields
 * write straight into the view model's username and password, and the connect button calls login
 * with onLoggedIn. A lifecycle observer asks for a panel refresh on each resume. The panel's
 * wallpaper, logo and login mode reshape the screen as soon as the view model's values change.
 */
package com.belbenix.p2pvip.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import coil.compose.AsyncImage
import com.belbenix.p2pvip.R

/**
 * LoginBg is the screen background and also the colour of the layer over a wallpaper; LoginAccent
 * colours the button, spinner and focused fields.
 */
private val LoginBg = Color(0xFF050A12)
private val LoginAccent = Color(0xFF00ADEF)

/**
 * Sign-in: user and password, or one code field in the panel's "code" mode; the Wi-Fi icon syncs
 * the panel config, which is also refreshed on each resume.
 */
@Composable
fun LoginScreen(viewModel: LoginViewModel, onLoggedIn: () -> Unit) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets its own observer.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refreshPanelOnResume()
        }
        // An observer added while the owner is already resumed is replayed ON_RESUME, so a refresh
        // also runs when the screen first appears.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Its return value serves as this effect's disposal result.
        LoginScreenOnDispose(lifecycleOwner, observer)
    }

    Box(Modifier.fillMaxSize().background(LoginBg)) {
        // The wallpaper and the layer above it appear only when the panel supplied a non-blank
        // image address.
        if (viewModel.panelWallpaperLogin.isNotBlank()) {
            AsyncImage(
                model = viewModel.panelWallpaperLogin,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // Layer drawn over the wallpaper, beneath the form.
            Box(Modifier.fillMaxSize().background(Color(0xCC050A12)))
        }
        // Manual sync, separate from the automatic refresh on resume.
        TvIconButton(
            onClick = { viewModel.syncPanelFromRemote() },
            modifier = Modifier.align(Alignment.TopEnd).padding(12.dp),
        ) {
            Icon(Icons.Default.Wifi, contentDescription = stringResource(R.string.login_sync), tint = Color.White)
        }
        // Width is capped at 360.dp and the column scrolls, so the form fits small or rotated
        // screens.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .widthIn(max = 360.dp)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (viewModel.panelLogoLogin.isNotBlank()) {
                AsyncImage(
                    model = viewModel.panelLogoLogin,
                    contentDescription = null,
                    modifier = Modifier.size(width = 160.dp, height = 72.dp),
                    contentScale = ContentScale.Fit,
                )
            }
            // Shows the server address, or three dashes while none is known.
            Text(
                stringResource(R.string.login_server, viewModel.url.ifBlank { "---" }),
                color = Color(0xFF8A96A8),
                fontSize = 12.sp,
            )
            val fieldColors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedBorderColor = LoginAccent,
                focusedLabelColor = LoginAccent,
                unfocusedLabelColor = Color(0xFFB8C0CC),
            )
            // In code mode the username field holds the code, and the password field is left out
            // entirely.
            val codeMode = viewModel.loginMode == "code"
            // Writes every keystroke straight into viewModel.username.
            OutlinedTextField(
                value = viewModel.username,
                onValueChange = { viewModel.username = it },
                label = { Text(stringResource(if (codeMode) R.string.login_code else R.string.login_user)) },
                singleLine = true,
                colors = fieldColors,
                modifier = Modifier.fillMaxWidth(),
            )
            if (!codeMode) {
                OutlinedTextField(
                    value = viewModel.password,
                    onValueChange = { viewModel.password = it },
                    label = { Text(stringResource(R.string.login_password)) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    colors = fieldColors,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // While a login runs, the spinner replaces the button, so the button cannot be pressed
            // a second time.
            if (viewModel.isLoading) {
                CircularProgressIndicator(color = LoginAccent)
            } else {
                // login receives onLoggedIn, which App uses to switch to the main screen.
                Button(
                    onClick = { viewModel.login(onLoggedIn) },
                    colors = ButtonDefaults.buttonColors(containerColor = LoginAccent),
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                ) {
                    Text(stringResource(R.string.login_connect), color = Color.White)
                }
            }
            // Login errors and panel sync messages are kept in separate lines, so both can show at
            // once.
            viewModel.errorMessage?.let { Text(it, color = Color(0xFFFF6B6B), fontSize = 13.sp) }
            viewModel.panelSyncMessage?.let { Text(it, color = Color(0xFFFFC107), fontSize = 12.sp) }
        }
    }
}
