package com.belbenix.p2pvip.data

import android.content.Context
import com.belbenix.p2pvip.R
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * The app's one HTTP client and the services built on it; the addresses come from the settings
 * (string resources) read by [install].
 */
object NetworkClients {
    /** Settings read once by [install]; tests point them at their own server. */
    var panelConfigUrl = ""
    /**
     * Not captured by any service; the tmdb getter reads it again on every access.
     */
    var tmdbBaseUrl = ""
    private var tmdbKey = ""
    /**
     * Only the first install call reads the string resources. Later calls return at once, so a URL
     * set after that first call is kept.
     */
    private var installed = false

    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(SeriesDetail::class.java, SeriesDetailDeserializer())
        .create()

    /**
     * One client for the whole app. xtream() derives its clients from this one, so they keep these
     * timeouts and this retry interceptor.
     */
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(SmartRetryInterceptor())
        .build()

    fun install(context: Context) {
        if (installed) return
        installed = true
        panelConfigUrl = context.getString(R.string.panel_config_url)
        tmdbBaseUrl = context.getString(R.string.tmdb_base_url)
        tmdbKey = context.getString(R.string.tmdb_api_key)
    }

    /** Retrofit wants the base URL to end with '/'. */
    private fun retrofit(baseUrl: String, client: OkHttpClient = http): Retrofit = Retrofit.Builder()
        .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
        .client(client)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()

    /** Each Xtream service spaces its own calls; the client's pool and threads are shared. */
    fun xtream(baseUrl: String): XtreamService =
        retrofit(baseUrl, http.newBuilder().addInterceptor(MinimumIntervalInterceptor(250L)).build())
            .create(XtreamService::class.java)

    /**
     * Builds a new Retrofit instance on each access, using tmdbBaseUrl as it is at that moment.
     * Before install the URL is empty and becomes "/", which Retrofit rejects as a base URL.
     */
    val tmdb: TmdbService get() = retrofit(tmdbBaseUrl).create(TmdbService::class.java)

    fun tmdbApiKey(): String = tmdbKey
}
