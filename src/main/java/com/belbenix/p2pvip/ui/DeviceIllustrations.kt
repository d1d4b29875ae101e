package com.belbenix.p2pvip.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** Plain TV outline for the onboarding card: a screen on a stand. */
@Composable
fun TVDeviceIllustration() {
    Canvas(Modifier.size(width = 72.dp, height = 56.dp)) {
        val color = Color(0xFF00ADEF)
        drawRoundRect(color, size = Size(size.width, size.height * 0.78f), cornerRadius = CornerRadius(6f), style = Stroke(4f))
        drawLine(color, Offset(size.width * 0.3f, size.height), Offset(size.width * 0.7f, size.height), strokeWidth = 4f)
    }
}

/** Plain phone outline for the onboarding card. */
@Composable
fun MobilePhoneIllustration() {
    Canvas(Modifier.size(width = 34.dp, height = 56.dp)) {
        val color = Color(0xFFFFB74D)
        drawRoundRect(color, cornerRadius = CornerRadius(10f), style = Stroke(4f))
        drawCircle(color, radius = 3f, center = Offset(size.width / 2, size.height * 0.88f))
    }
}
