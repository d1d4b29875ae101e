/*
 * Stores IPTV catalog lists per account as JSON files, each wrapped with its write time so reads
 * can reject stale data. Account keys and category ids are turned into folder and file names, and
 * each public read/write pair only picks a file name and Gson type before delegating to
 * readEnvelope or writeEnvelope. A missing file, expired entry or any failure reads as null, and
 * write errors are swallowed, so callers treat null as a cache miss.
 */
package com.belbenix.p2pvip.data

import android.content.Context

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import java.io.File
import java.lang.reflect.Type

/**
 * Cache em [Context.getFilesDir] (subpasta iptv_catalog_cache).
 * Cada arquivo JSON tem envelope `{ "t": <epoch_ms>, "d": ... }` com `d` = lista/objeto GSON.
 */
class CatalogDiskCache(appContext: Context) {
    private val ctx: Context = appContext.applicationContext
    private val gson = GsonBuilder().setLenient().create()

    /**
     * TypeTokens keep the generic element type at runtime; without them Gson would decode the list
     * items as maps.
     */
    private val liveCatType = object : TypeToken<List<Category>>() {}.type
    private val vodCatType = object : TypeToken<List<Category>>() {}.type
    private val seriesCatType = object : TypeToken<List<Category>>() {}.type
    private val liveStreamsType = object : TypeToken<List<LiveStream>>() {}.type
    private val vodStreamsType = object : TypeToken<List<Movie>>() {}.type
    private val seriesListType = object : TypeToken<List<Series>>() {}.type

    private fun dir(accountKey: String): File {
        // Characters outside letters, digits, underscore and hyphen become underscores, and the
        // name is cut to 120 characters, e.g. "user@host:80" becomes "user_host_80".
        val safe = accountKey.replace(Regex("[^a-zA-Z0-9_-]"), "_").take(120)
        val root = File(ctx.filesDir, "iptv_catalog_cache")
        // Only an empty key leaves the name blank, since every other character maps to something;
        // it then uses the default folder.
        val d = File(root, safe.ifBlank { "default" })
        // Creating the folder on each lookup lets writes succeed without a separate setup step.
        d.mkdirs()
        return d
    }

    fun clearAll() {
        File(ctx.filesDir, "iptv_catalog_cache").deleteRecursively()
    }

    fun readLiveCategories(accountKey: String, maxAgeMs: Long): List<Category>? =
        readEnvelope(accountKey, "live_categories.json", liveCatType, maxAgeMs)

    fun writeLiveCategories(accountKey: String, list: List<Category>) =
        writeEnvelope(accountKey, "live_categories.json", list)

    fun readVodCategories(accountKey: String, maxAgeMs: Long): List<Category>? =
        readEnvelope(accountKey, "vod_categories.json", vodCatType, maxAgeMs)

    fun writeVodCategories(accountKey: String, list: List<Category>) =
        writeEnvelope(accountKey, "vod_categories.json", list)

    fun readSeriesCategories(accountKey: String, maxAgeMs: Long): List<Category>? =
        readEnvelope(accountKey, "series_categories.json", seriesCatType, maxAgeMs)

    fun writeSeriesCategories(accountKey: String, list: List<Category>) =
        writeEnvelope(accountKey, "series_categories.json", list)

    fun readLiveStreams(accountKey: String, categoryId: String, maxAgeMs: Long): List<LiveStream>? =
        readEnvelope(accountKey, fileName("live_streams", categoryId), liveStreamsType, maxAgeMs)

    fun writeLiveStreams(accountKey: String, categoryId: String, list: List<LiveStream>) =
        writeEnvelope(accountKey, fileName("live_streams", categoryId), list)

    fun readVodStreams(accountKey: String, categoryId: String, maxAgeMs: Long): List<Movie>? =
        readEnvelope(accountKey, fileName("vod_streams", categoryId), vodStreamsType, maxAgeMs)

    fun writeVodStreams(accountKey: String, categoryId: String, list: List<Movie>) =
        writeEnvelope(accountKey, fileName("vod_streams", categoryId), list)

    fun readSeriesList(accountKey: String, categoryId: String, maxAgeMs: Long): List<Series>? =
        readEnvelope(accountKey, fileName("series_list", categoryId), seriesListType, maxAgeMs)

    fun writeSeriesList(accountKey: String, categoryId: String, list: List<Series>) =
        writeEnvelope(accountKey, fileName("series_list", categoryId), list)

    private fun <T> readEnvelope(accountKey: String, name: String, type: Type, maxAgeMs: Long): T? {
        val f = File(dir(accountKey), name)
        if (!f.exists() || !f.canRead()) return null
        return try {
            val root = gson.fromJson(f.readText(Charsets.UTF_8), JsonObject::class.java) ?: return null
            val tEl = root.get("t") ?: return null
            val t = tEl.asLong
            // A maxAgeMs of zero or below disables expiry; with maxAgeMs 60000, an entry written
            // 61000 ms ago returns null.
            if (maxAgeMs > 0L && (System.currentTimeMillis() - t) > maxAgeMs) return null
            val el = root.get("d") ?: return null
            @Suppress("UNCHECKED_CAST")
            gson.fromJson(el, type) as T?
        } catch (_: Exception) {
            // Malformed JSON, a non-numeric t, or a d that does not fit the type all become a miss
            // instead of an exception.
            null
        }
    }

    private fun writeEnvelope(accountKey: String, name: String, data: Any?) {
        try {
            val f = File(dir(accountKey), name)
            val root = JsonObject()
            root.addProperty("t", System.currentTimeMillis())
            root.add("d", gson.toJsonTree(data))
            // The file is overwritten in full, and t records the write time that readEnvelope
            // compares against maxAgeMs.
            f.writeText(root.toString(), Charsets.UTF_8)
        } catch (_: Exception) {
        }
    }

    private fun fileName(prefix: String, categoryId: String): String {
        // Unlike account folders, dots are kept here and the id is cut to 80 characters; category
        // "12/3" gives live_streams_12_3.json.
        val id = categoryId.replace(Regex("[^a-zA-Z0-9_.-]"), "_").take(80)
        return "${prefix}_$id.json"
    }
}
