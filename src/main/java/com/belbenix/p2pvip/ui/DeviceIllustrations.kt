package com.belbenix.p2pvip.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.belbenix.p2pvip.R

/** Placeholder art for the onboarding's TV card: one solid blue shape. */
@Composable
fun TVDeviceIllustration() {
    // Both illustrations are 56 dp tall, so the TV and phone cards line up.
    Image(painterResource(R.drawable.device_tv), null, Modifier.size(width = 72.dp, height = 56.dp))
}

/** Placeholder art for the onboarding's phone card: one solid orange shape. */
@Composable
fun MobilePhoneIllustration() {
    Image(painterResource(R.drawable.device_mobile), null, Modifier.size(width = 34.dp, height = 56.dp))
}
