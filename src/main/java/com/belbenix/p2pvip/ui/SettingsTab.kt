package com.belbenix.p2pvip.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belbenix.p2pvip.R

private val Accent = Color(0xFF00ADEF)
private val ChipBg = Color(0xFF1A2230)
private val Grey = Color(0xFF8A96A8)

/**
 * Settings tab: each choice is written through the view model's update* functions, which also
 * store it in preferences. The language change asks the caller to rebuild the activity, since
 * resources are bound to the locale at attachBaseContext.
 */
@Composable
fun SettingsTabContent(viewModel: MainViewModel, onLogout: () -> Unit, onRequestLocaleRebuild: () -> Unit) {
    // Starts empty: the stored override is never shown; saving an empty field drops it, so the
    // panel's default password applies again.
    var codePassword by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(stringResource(R.string.settings_title), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)

        Section(R.string.settings_device_type)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Chip(stringResource(R.string.settings_device_tv), viewModel.deviceType == "tv") { viewModel.updateDeviceType("tv") }
            Chip(stringResource(R.string.settings_device_mobile), viewModel.deviceType == "mobile") { viewModel.updateDeviceType("mobile") }
        }

        SwitchRow(stringResource(R.string.settings_hide_sidebar), viewModel.hideSidebar) { viewModel.updateHideSidebar(it) }
        SwitchRow(stringResource(R.string.settings_launch_on_boot), viewModel.launchOnBoot) { viewModel.updateLaunchOnBoot(it) }

        Section(R.string.settings_language)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            listOf("pt" to R.string.settings_lang_pt, "en" to R.string.settings_lang_en).forEach { (code, label) ->
                Chip(stringResource(label), viewModel.appLanguage == code) {
                    // Choosing the current language does not rebuild the activity.
                    if (viewModel.appLanguage != code) {
                        viewModel.updateAppLanguage(code)
                        onRequestLocaleRebuild()
                    }
                }
            }
        }

        Section(R.string.settings_player)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Chip(stringResource(R.string.settings_player_exo), viewModel.preferredPlayer == "exo") { viewModel.updatePreferredPlayer("exo") }
            Chip(stringResource(R.string.settings_player_native), viewModel.preferredPlayer == "native") { viewModel.updatePreferredPlayer("native") }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = codePassword,
                onValueChange = { codePassword = it },
                label = { Text(stringResource(R.string.settings_code_password)) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.weight(1f),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedBorderColor = Accent,
                    focusedLabelColor = Accent,
                    unfocusedLabelColor = Grey,
                ),
            )
            Spacer(Modifier.width(10.dp))
            Chip(stringResource(R.string.settings_save), false) { viewModel.setParentalPasswordOverride(codePassword) }
        }

        Section(R.string.settings_account)
        Text(
            stringResource(R.string.settings_user) + ": " + (viewModel.userInfo?.username ?: "---"),
            color = Color.White,
            fontSize = 14.sp,
        )
        Text(
            stringResource(R.string.settings_expiry) + ": " + MainViewModel.formatExpDate(viewModel.userInfo?.exp_date),
            color = Color.White,
            fontSize = 14.sp,
        )
        Chip(stringResource(R.string.settings_logout), true, onLogout)
    }
}

@Composable
private fun Section(label: Int) {
    Text(stringResource(label), color = Grey, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
}

@Composable
private fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    Text(
        label,
        color = Color.White,
        fontSize = 14.sp,
        modifier = Modifier
            .background(if (selected) Accent else ChipBg, shape)
            .tvDpadClickable(shape = shape, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    )
}

/** The whole row is the D-pad target; the switch only shows the state. */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(ChipBg, RoundedCornerShape(10.dp))
            .tvDpadClickable { onChange(!checked) }
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(checkedTrackColor = Accent),
        )
    }
}
