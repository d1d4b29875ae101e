/*
 * Turns guide text that may be Base64 into readable UTF-8, and falls back to the trimmed input
 * whenever detection or decoding fails.
 */
package com.belbenix.p2pvip.data

import android.util.Base64
import java.nio.charset.StandardCharsets

/**
 * Decodifica texto EPG en Base64.
 * Si el texto no parece Base64 válido, se deja tal cual.
 */
fun decodeEpgText(text: String?): String {
    val s = text?.trim() ?: return ""
    if (s.isEmpty()) return ""
    if (!looksLikeBase64Field(s)) return s
    return decodeBase64Utf8(s) ?: s
}

private fun looksLikeBase64Field(s: String): Boolean {
    if (s.length < 8) return false
    if (!s.matches(Regex("^[A-Za-z0-9+/=_-]+$"))) return false
    // A padding sign or a length divisible by four is required, so twelve letters pass but ten
    // letters without '=' do not.
    return s.contains('=') || s.length % 4 == 0
}

private fun decodeBase64Utf8(s: String): String? {
    val variants = buildList {
        add(s)
        val urlSafe = s.replace('-', '+').replace('_', '/')
        if (urlSafe != s) add(urlSafe)
    }.distinct()
    for (variant in variants) {
        for (flags in intArrayOf(Base64.DEFAULT, Base64.URL_SAFE)) {
            try {
                val out = String(Base64.decode(variant, flags), StandardCharsets.UTF_8).trim()
                // A decode counts only if the result is non-empty and holds no control characters
                // other than newline, carriage return or tab.
                if (out.isNotEmpty() && out.none { it.code < 0x20 && it != '\n' && it != '\r' && it != '\t' }) {
                    return out
                }
            } catch (_: IllegalArgumentException) {
                /* siguiente */
            }
        }
    }
    return null
}
