package com.belbenix.p2pvip.ui

/** Ana sayfa kartı: drawable adayları + ad içinde aranan anahtar kelimeler. */
data class HomeStreamShortcut(
    val drawableNames: List<String>,
    val filterTokens: List<String>,
)
