/*
 * Describes the panel configuration reply that Gson fills by the serialized names: a status and
 * error, login and home images, a home web page URL, DNS entries and login settings.
 */
package com.belbenix.p2pvip.data

import com.google.gson.annotations.SerializedName

/**
 * Each property is nullable with a null default, so callers must null-check every value, including
 * ok.
 */
data class PanelConfigResponse(
    @SerializedName("ok")
    val ok: Boolean? = null,
    @SerializedName("error")
    val error: String? = null,
    @SerializedName("logo_login")
    val logoLogin: String? = null,
    @SerializedName("logo_home")
    val logoHome: String? = null,
    @SerializedName("wallpaper_login")
    val wallpaperLogin: String? = null,
    @SerializedName("wallpaper_home")
    val wallpaperHome: String? = null,
    @SerializedName("home_webview_url")
    val homeWebviewUrl: String? = null,
    @SerializedName("dns_list")
    val dnsList: List<PanelDnsEntry>? = null,
    @SerializedName("login_mode")
    val loginMode: String? = null,
    @SerializedName("default_password")
    val defaultPassword: String? = null,
)
