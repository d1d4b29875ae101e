/*
 * Downloads the panel config JSON over the shared HTTP client and saves it into the preferences,
 * but only when it parses with ok set to true. HTTP errors, bad configs and exceptions all come
 * back as a result of status code, success flag and message, never as a throw.
 */
package com.belbenix.p2pvip.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Fetches the panel config (look, DNS list, login mode) and saves it into the preferences.
 */
class PanelConfigRepository {
    /** Time of the last saved config; without force, a config younger than this is not asked again. */
    private var savedAtMs = 0L

    suspend fun refreshInto(prefs: PreferenceManager, force: Boolean): PanelSyncResult {
        // Skips the network for 60 seconds after a save. Saved at time t, a call without force at
        // t+30 s returns a synthetic 304 success, while one at t+61 s fetches again.
        if (!force && savedAtMs > 0L && System.currentTimeMillis() - savedAtMs < FRESH_MS) {
            return PanelSyncResult(304, true, null)
        }
        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder().url(NetworkClients.panelConfigUrl).build()
                NetworkClients.http.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        return@withContext PanelSyncResult(response.code, false, "Painel: HTTP ${response.code}")
                    }
                    val config = NetworkClients.gson.fromJson(response.body?.string(), PanelConfigResponse::class.java)
                    if (config?.ok != true) {
                        return@withContext PanelSyncResult(response.code, false, "Painel: ${config?.error ?: "configuração inválida"}")
                    }
                    prefs.savePanelConfig(config)
                    // Stamped only after a successful save, so failed fetches never start the
                    // quiet window.
                    savedAtMs = System.currentTimeMillis()
                    PanelSyncResult(response.code, true, null)
                }
            } catch (e: Exception) {
                // Code 0 marks that no HTTP reply was read.
                PanelSyncResult(0, false, "Painel: sem ligação (${e.localizedMessage})")
            }
        }
    }

    private companion object {
        const val FRESH_MS = 60_000L
    }
}
