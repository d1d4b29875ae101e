/*
 * Wraps one private SharedPreferences file that stores login credentials, the last category opened
 * per section, live favorites, panel branding and DNS config, device and UI settings, and
 * timestamped snapshots. Most getters turn a missing or unexpected value into a fixed default, so
 * only the category ids and the cached user info can come back null. Writes use apply(), except
 * when a caller passes synchronous = true, which uses commit() so the data is on disk before the
 * call returns. Each timestamp marker is written by one method and checked by a peek method
 * against a maximum age. clear() and the explicit clear methods remove those markers.
 */
package com.belbenix.p2pvip.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

class PreferenceManager(context: Context) {
/**
 * Every instance opens the same "iptv_prefs" file, so a value written through one instance is
 * visible to the others and to listeners they register.
 */
private val sharedPreferences = context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
/**
 * Gson is used only for the UserInfo snapshot; the panel DNS list is encoded with org.json
 * instead.
 */
private val gson = Gson()

// Persistência do login clássico dentro do app
fun saveLogin(url: String, user: String, pass: String, synchronous: Boolean = false) {
    // All three keys go into one editor, so they are saved together rather than one at a time.
    val e = sharedPreferences.edit()
    e.putString("url", url)
    e.putString("user", user)
    e.putString("pass", pass)
    if (synchronous) e.commit() else e.apply()
}

fun getUrl(): String = sharedPreferences.getString("url", "") ?: ""
fun getUser(): String = sharedPreferences.getString("user", "") ?: ""
fun getPass(): String = sharedPreferences.getString("pass", "") ?: ""

/**
 * Removes the credentials, the last category ids, the bootstrap markers and the Xtream snapshot in
 * one batch. Live favorites, the panel config, the DNS index and the device and UI settings are
 * kept.
 */
fun clear() {
    val e = sharedPreferences.edit()
    e.remove("url")
    e.remove("user")
    e.remove("pass")
    e.remove("last_live_category_id")
    e.remove("last_vod_category_id")
    e.remove("last_series_category_id")
    e.remove("login_bootstrap_at")
    e.remove("login_live_bootstrap_at")
    e.remove(KEY_XTREAM_PLAYER_API_AT)
    e.remove(KEY_XTREAM_USER_INFO_JSON)
    e.apply()
}

/**
 * A stored blank id is treated as absent and returns null, the same as for the VOD and series
 * variants.
 */
fun getLastLiveCategoryId(): String? = sharedPreferences.getString("last_live_category_id", null)?.takeIf { it.isNotBlank() }
fun setLastLiveCategoryId(id: String) {
    sharedPreferences.edit().putString("last_live_category_id", id).apply()
}

fun getLastVodCategoryId(): String? = sharedPreferences.getString("last_vod_category_id", null)?.takeIf { it.isNotBlank() }
fun setLastVodCategoryId(id: String) {
    sharedPreferences.edit().putString("last_vod_category_id", id).apply()
}

fun getLastSeriesCategoryId(): String? = sharedPreferences.getString("last_series_category_id", null)?.takeIf { it.isNotBlank() }
fun setLastSeriesCategoryId(id: String) {
    sharedPreferences.edit().putString("last_series_category_id", id).apply()
}

/** Marca o momento em que o bootstrap do Ao vivo foi concluído após o login. */
fun markLoginLiveBootstrapDone() {
    sharedPreferences.edit().putLong("login_live_bootstrap_at", System.currentTimeMillis()).apply()

}

/**
 * The mark counts as fresh when it exists and is at most maxAgeMs old. For example, a mark at
 * 1_000_000 checked at 1_100_000 gives 100_000 ≤ 120_000, which is true. A missing key reads as 0
 * and returns false.
 */
fun peekLoginLiveBootstrapFresh(maxAgeMs: Long = 120_000L): Boolean {
    val t = sharedPreferences.getLong("login_live_bootstrap_at", 0L)
    if (t <= 0L) return false
    return System.currentTimeMillis() - t <= maxAgeMs
}

fun clearLoginLiveBootstrapMark() {
    sharedPreferences.edit().remove("login_live_bootstrap_at").apply()
}

private val liveFavoritesKey = "live_favorite_stream_ids"

/**
 * Favorites are stored as comma-separated ints. Non-numeric pieces are dropped and duplicates
 * collapse, so "3, x,3,7" gives {3, 7}.
 */
fun getLiveFavoriteIds(): Set<Int> {
    val raw = sharedPreferences.getString(liveFavoritesKey, "") ?: ""
    if (raw.isBlank()) return emptySet()
    return raw.split(',').mapNotNull { it.trim().toIntOrNull() }.toSet()
}

fun toggleLiveFavoriteStreamId(streamId: Int): Set<Int> {
    val set = getLiveFavoriteIds().toMutableSet()
    // add returns false when the id is already present, so that branch removes it instead.
    // Toggling the same id twice restores the original set.
    if (!set.add(streamId)) set.remove(streamId)
    // The set keeps insertion order, so newly added ids are appended to the end of the stored
    // string.
    sharedPreferences.edit().putString(liveFavoritesKey, set.joinToString(",")).apply()
    return set
}

/** Guarda a configuração do painel (campos opcionais nulos são gravados vazios). */
fun savePanelConfig(r: PanelConfigResponse) {
    // DNS entries with a blank url are dropped before saving, and getDnsList filters them again on
    // read.
    val arr = JSONArray()
    (r.dnsList.orEmpty().filter { it.url.isNotBlank() }).forEach { d ->
        arr.put(JSONObject().put("label", d.label).put("url", d.url))
    }
    // Any loginMode other than exactly "code", including null, is saved as "user_pass".
    val mode = if (r.loginMode == "code") "code" else "user_pass"
    // All panel fields are written in one batch, so a read after apply sees the full new config
    // rather than a mix of old and new values.
    sharedPreferences.edit()
        .putString("panel_logo_login", r.logoLogin.orEmpty())
        .putString("panel_logo_home", r.logoHome.orEmpty())
        .putString("panel_wallpaper_login", r.wallpaperLogin.orEmpty())
        .putString("panel_wallpaper_home", r.wallpaperHome.orEmpty())
        .putString("panel_home_webview_url", r.homeWebviewUrl.orEmpty())
        .putString("panel_dns_json", arr.toString())
        .putString("panel_login_mode", mode)
        .putString("panel_default_password", r.defaultPassword.orEmpty())
        .putLong("panel_saved_at", System.currentTimeMillis())
        .apply()
}

fun getPanelLogoLogin(): String = sharedPreferences.getString("panel_logo_login", "") ?: ""
fun getPanelLogoHome(): String = sharedPreferences.getString("panel_logo_home", "") ?: ""
fun getPanelWallpaperLogin(): String = sharedPreferences.getString("panel_wallpaper_login", "") ?: ""
fun getPanelWallpaperHome(): String = sharedPreferences.getString("panel_wallpaper_home", "") ?: ""
fun getPanelHomeWebviewUrl(): String = sharedPreferences.getString("panel_home_webview_url", "") ?: ""
fun getPanelLoginMode(): String = sharedPreferences.getString("panel_login_mode", "user_pass") ?: "user_pass"

fun getPanelDefaultPassword(): String = sharedPreferences.getString("panel_default_password", "") ?: ""

/**
 * A negative stored value clamps to 0. No upper bound is applied against the size of getDnsList.
 */
fun getDnsSelectedIndex(): Int = sharedPreferences.getInt("panel_dns_selected_idx", 0).coerceAtLeast(0)
fun setDnsSelectedIndex(index: Int) {
    sharedPreferences.edit().putInt("panel_dns_selected_idx", index.coerceAtLeast(0)).apply()
}
fun getDnsList(): List<PanelDnsEntry> {
    // A missing key gives an empty list, and malformed JSON is caught below and also yields an
    // empty list.
    val raw = sharedPreferences.getString("panel_dns_json", null) ?: return emptyList()
    return try {
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            PanelDnsEntry(label = o.optString("label"), url = o.optString("url"))
        }.filter { it.url.isNotBlank() }
    } catch (_: Exception) {
        emptyList()
    }
}

/** `mobile` ou `tv`. */
fun getDeviceType(): String = sharedPreferences.getString(KEY_DEVICE_TYPE, "tv")?.lowercase().orEmpty().let { if (it == "mobile") "mobile" else "tv" }

/**
 * This tells "never chosen" apart from a stored "tv", because getDeviceType returns "tv" in both
 * cases.
 */
fun hasDeviceTypeBeenChosen(): Boolean = sharedPreferences.contains(KEY_DEVICE_TYPE)

/** Usuário já logado sem tipo de dispositivo gravado: mantém layout TV. */
fun migrateLegacyDeviceTypeIfLoggedIn() {
    if (getUser().isNotBlank() && !hasDeviceTypeBeenChosen()) {
        setDeviceType("tv")
    }
}

fun setDeviceType(value: String) {
    // Any value other than "mobile", in any letter case, is stored as "tv".
    val v = if (value.equals("mobile", ignoreCase = true)) "mobile" else "tv"
    sharedPreferences.edit().putString(KEY_DEVICE_TYPE, v).apply()
}

/** Chamado quando o tipo de dispositivo em prefs é alterado (pode ser outro [PreferenceManager] na mesma prefs). */
fun addDeviceTypeChangeListener(onChange: () -> Unit): () -> Unit {
    // SharedPreferences holds registered listeners only weakly. The listener therefore stays
    // reachable through the returned lambda, which unregisters it when invoked.
    val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == KEY_DEVICE_TYPE) onChange()
    }
    sharedPreferences.registerOnSharedPreferenceChangeListener(listener)
    return { sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener) }
}

/** Esconde a faixa lateral. */
fun getHideSidebar(): Boolean = sharedPreferences.getBoolean(KEY_HIDE_SIDEBAR, false)
fun setHideSidebar(value: Boolean) {
    sharedPreferences.edit().putBoolean(KEY_HIDE_SIDEBAR, value).apply()
}

/** Abrir o app automaticamente quando o aparelho ligar. */
fun getLaunchOnBoot(): Boolean = sharedPreferences.getBoolean(KEY_LAUNCH_ON_BOOT, false)
fun setLaunchOnBoot(value: Boolean) {
    sharedPreferences.edit().putBoolean(KEY_LAUNCH_ON_BOOT, value).apply()
}

/** Idioma do app: pt|en */
fun getAppLanguage(): String = sharedPreferences.getString(KEY_APP_LANG, "pt")?.lowercase().orEmpty().let { if (it == "en") "en" else "pt" }
fun setAppLanguage(value: String) {
    // Any value other than "en", in any letter case, is stored as "pt", matching how the getter
    // reads it.
    val v = if (value.equals("en", ignoreCase = true)) "en" else "pt"
    sharedPreferences.edit().putString(KEY_APP_LANG, v).apply()
}

/** Player preferido: exo (padrão) ou native. */
fun getPreferredPlayer(): String = sharedPreferences.getString(KEY_PREFERRED_PLAYER, "exo")?.lowercase().orEmpty().let { if (it == "native") "native" else "exo" }
fun setPreferredPlayer(value: String) {
    val v = if (value.equals("native", ignoreCase = true)) "native" else "exo"
    sharedPreferences.edit().putString(KEY_PREFERRED_PLAYER, v).apply()
}

/**
 * Override local da senha do modo “acesso por código”.
 */
fun getParentalPasswordOverride(): String = sharedPreferences.getString(KEY_PARENTAL_PASSWORD_OVERRIDE, "") ?: ""

fun setParentalPasswordOverride(value: String) {
    sharedPreferences.edit().putString(KEY_PARENTAL_PASSWORD_OVERRIDE, value).apply()
}

/** Senha efetiva no modo código: override local se preenchido; senão a senha padrão do painel. */
fun getEffectiveCodeModePassword(): String {
    // The override is trimmed, so a whitespace-only override such as "  " becomes empty and falls
    // back to the panel default password.
    val local = getParentalPasswordOverride().trim()
    return local.ifEmpty { getPanelDefaultPassword() }
}

/**
 * These keys live in the same file as the literal keys above, so a new key must not collide with
 * any of them.
 */
private companion object {
    const val KEY_DEVICE_TYPE = "app_device_type"
    const val KEY_HIDE_SIDEBAR = "app_hide_sidebar"
    const val KEY_LAUNCH_ON_BOOT = "app_launch_on_boot"
    const val KEY_APP_LANG = "app_language"
    const val KEY_PREFERRED_PLAYER = "app_preferred_player"
    const val KEY_PARENTAL_PASSWORD_OVERRIDE = "app_parental_password_override"
    const val KEY_XTREAM_PLAYER_API_AT = "xtream_player_api_at"
    const val KEY_XTREAM_USER_INFO_JSON = "xtream_user_info_json"
}

/**
 * Guarda o último [UserInfo] do Xtream junto com o horário do snapshot.
 */
fun saveXtreamPlayerApiSnapshot(userInfo: UserInfo?, synchronous: Boolean = false) {
    // The timestamp is refreshed even when userInfo is null. In that case the cached JSON is
    // removed, so peekXtreamPlayerApiFresh can return true while readCachedXtreamUserInfo returns
    // null.
    val e = sharedPreferences.edit()
    e.putLong(KEY_XTREAM_PLAYER_API_AT, System.currentTimeMillis())
    if (userInfo != null) {
        e.putString(KEY_XTREAM_USER_INFO_JSON, gson.toJson(userInfo))
    } else {
        e.remove(KEY_XTREAM_USER_INFO_JSON)
    }
    if (synchronous) e.commit() else e.apply()
}

fun readCachedXtreamUserInfo(): UserInfo? {
    val raw = sharedPreferences.getString(KEY_XTREAM_USER_INFO_JSON, null) ?: return null
    // JSON that Gson cannot parse yields null instead of an exception.
    return runCatching { gson.fromJson(raw, UserInfo::class.java) }.getOrNull()
}

/** `true` se o snapshot em cache ainda é recente. */
fun peekXtreamPlayerApiFresh(maxAgeMs: Long = 90_000L): Boolean {
    // This uses the same freshness rule as the live bootstrap mark, with a 90-second default.
    val t = sharedPreferences.getLong(KEY_XTREAM_PLAYER_API_AT, 0L)
    if (t <= 0L) return false
    return System.currentTimeMillis() - t <= maxAgeMs
}

fun clearXtreamPlayerApiSnapshot() {
    sharedPreferences.edit()
        .remove(KEY_XTREAM_PLAYER_API_AT)
        .remove(KEY_XTREAM_USER_INFO_JSON)
        .apply()
}
}
