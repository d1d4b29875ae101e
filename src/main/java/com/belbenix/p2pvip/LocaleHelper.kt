package com.belbenix.p2pvip

import android.content.Context
import android.content.res.Configuration

import java.util.Locale

/**
 * Aplica o idioma do app sobre o contexto base da Activity.
 * Troca entre PT-BR e EN sem depender do idioma do Android do aparelho.
 */
object LocaleHelper {
    /**
     * Any code other than "en" (case ignored), including empty, falls back to pt-BR.
     */
    fun wrapContext(base: Context, languageCode: String): Context {
        val locale: Locale = if (languageCode.equals("en", ignoreCase = true)) {
            Locale.US
        } else {
            Locale("pt", "BR")
        }
        // Also sets the JVM default so Locale-dependent formatting outside resources follows the
        // app language.
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        return base.createConfigurationContext(config)
    }
}
