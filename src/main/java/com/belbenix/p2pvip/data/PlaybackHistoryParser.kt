/*
 * Turns a playback-history JSON reply of unknown shape into two lists: live entries, and VOD plus
 * series entries, each sorted newest first. splitLiveAndVod starts a walk in which
 * extractFromObject and ingestArray call each other down the tree, passing a kind hint taken from
 * enclosing key names. Objects that pass looksLikeEntry become PlaybackServerEntry values through
 * entryFromJson. storeByKind then files them into one of two accumulator maps shared by the whole
 * walk. Repeats of the same kind and stream id keep the latest watch time.
 */
package com.belbenix.p2pvip.data

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object PlaybackHistoryParser {

    /**
     * keyHint matches these by substring as well as equality, and it checks the live list before
     * the VOD list.
     */
    private val liveArrayKeys = listOf(
        "live",
        "live_tv",
        "live_watching",
        "lives",
        "live_channels",
        "channels_live",
    )

    private val vodSideArrayKeys = listOf(
        "vod",
        "vods",
        "movies",
        "movie",
        "vod_watching",
        "series",
        "series_watching",
        "episodes",
        "catchup",
        "playback_vod",
    )

    fun splitLiveAndVod(json: String): Pair<List<PlaybackServerEntry>, List<PlaybackServerEntry>> {
        val trimmed = json.trim()
        // Empty text, an empty array or an empty object return two empty lists without parsing.
        if (trimmed.isEmpty() || trimmed == "[]" || trimmed == "{}") return emptyList<PlaybackServerEntry>() to emptyList()

        val liveAcc = LinkedHashMap<String, PlaybackServerEntry>()
        val vodAcc = LinkedHashMap<String, PlaybackServerEntry>()

        // Any parse error is swallowed, and whatever was gathered before it is still returned.
        runCatching {
            when {
                trimmed.startsWith("{") -> {
                    val root = JSONObject(trimmed)
                    // The "data" wrapper is preferred, and the root is scanned only when that
                    // finds nothing, so entries are never gathered twice.
                    root.optJSONObject("data")?.let { extractFromObject(it, liveAcc, vodAcc, null) }
                    if (liveAcc.isEmpty() && vodAcc.isEmpty()) {
                        extractFromObject(root, liveAcc, vodAcc, null)
                    }
                }

                // Text that starts with neither brace nor bracket yields two empty lists.
                trimmed.startsWith("[") -> ingestArray(JSONArray(trimmed), liveAcc, vodAcc, null)
                else -> Unit
            }
        }

        return sorted(liveAcc) to sorted(vodAcc)
    }

    /**
     * Sorting is stable, so entries with equal times keep the order they were first inserted.
     */
    private fun sorted(m: Map<String, PlaybackServerEntry>): List<PlaybackServerEntry> = m.values.sortedByDescending { it.watchedAtMs }

    private fun mergeEntry(map: MutableMap<String, PlaybackServerEntry>, e: PlaybackServerEntry) {
        // The key includes the kind, so one stream id seen as both LIVE and VOD stays as two
        // entries.
        val key = "${e.kind}|${e.streamId}"
        val prev = map[key]
        // With >=, an entry with an equal time replaces the one seen earlier.
        if (prev == null || e.watchedAtMs >= prev.watchedAtMs) {
            map[key] = e
        }
    }

    private fun extractFromObject(
        obj: JSONObject,
        liveAcc: MutableMap<String, PlaybackServerEntry>,
        vodAcc: MutableMap<String, PlaybackServerEntry>,
        forcedKind: PlaybackMediaKind?,
    ) {
        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val v = obj.opt(key) ?: continue
            // A hint from an outer key overrides this key's own hint, so a key containing "live"
            // forces LIVE on its whole subtree.
            val hint = forcedKind ?: keyHint(key)
            when (v) {
                is JSONArray -> ingestArray(v, liveAcc, vodAcc, hint)
                is JSONObject -> {
                    // Objects that don't look like entries are searched deeper with the same hint.
                    if (looksLikeEntry(v)) {
                        entryFromJson(v, hint)?.let { storeByKind(it, liveAcc, vodAcc) }
                    } else {
                        extractFromObject(v, liveAcc, vodAcc, hint)
                    }
                }

                else -> Unit
            }
        }
    }

    private fun storeByKind(
        e: PlaybackServerEntry,
        liveAcc: MutableMap<String, PlaybackServerEntry>,
        vodAcc: MutableMap<String, PlaybackServerEntry>,
    ) {
        when (e.kind) {
            PlaybackMediaKind.LIVE -> mergeEntry(liveAcc, e)
            // Series episodes go to the VOD list.
            PlaybackMediaKind.VOD, PlaybackMediaKind.SERIES_EPISODE -> mergeEntry(vodAcc, e)
        }
    }

    /** Genel map için: canlı / VOD ipucu yoksa null (sınıflandırma JSON alanlarından). */
    private fun keyHint(key: String): PlaybackMediaKind? {
        val k = key.lowercase(Locale.US)
        // Example: "recent_live_tv" contains "live" and gives LIVE; "my_series" gives VOD.
        if (liveArrayKeys.any { k == it || k.contains(it) }) return PlaybackMediaKind.LIVE
        if (vodSideArrayKeys.any { k == it || k.contains(it) }) return PlaybackMediaKind.VOD
        return null
    }

    private fun ingestArray(
        arr: JSONArray,
        liveAcc: MutableMap<String, PlaybackServerEntry>,
        vodAcc: MutableMap<String, PlaybackServerEntry>,
        forcedKind: PlaybackMediaKind?,
    ) {
        // Only object elements are read; strings, numbers and arrays nested directly inside arrays
        // are skipped.
        for (i in 0 until arr.length()) {
            when (val el = arr.opt(i)) {
                is JSONObject -> {
                    if (looksLikeEntry(el)) {
                        entryFromJson(el, forcedKind)?.let { storeByKind(it, liveAcc, vodAcc) }
                    } else {
                        extractFromObject(el, liveAcc, vodAcc, forcedKind)
                    }
                }

                else -> Unit
            }
        }
    }

    private fun looksLikeEntry(o: JSONObject): Boolean {
        // Objects with user_info or server_info are searched deeper as containers, even when they
        // also carry an id or name.
        if (o.has("user_info") || o.has("server_info")) return false
        return o.has("stream_id") || o.has("stream_ID") || o.has("id") ||
            o.has("vod_id") || o.has("movie_id") ||
            o.has("name") || o.has("title") || o.has("stream_name") ||
            o.has("channel_id")
    }

    private fun entryFromJson(o: JSONObject, forcedKind: PlaybackMediaKind?): PlaybackServerEntry? {
        // An entry needs both an integer id and a non-blank title; otherwise it is dropped and not
        // searched deeper.
        val sid = intFrom(o, "stream_id", "stream_ID", "id", "movie_id", "vod_id", "episode_id", "channel_id")
            ?: return null
        val title = stringFrom(
            o,
            "name",
            "title",
            "stream_name",
            "channel_name",
            "display_name",
            "stream_display_name",
            "movie_name",
        ) ?: return null
        val at = timeMsFrom(o)
        val ext = stringFrom(o, "container_extension", "container", "extension")
        val baseKind = classifyKind(o)
        // Only a LIVE hint overrides the object's own type; a VOD hint is ignored, so a live
        // stream_type under a "movies" key still ends up LIVE.
        val kind = when {
            forcedKind == PlaybackMediaKind.LIVE -> PlaybackMediaKind.LIVE
            else -> baseKind
        }
        val subtitle = buildSubtitle(o, title)
        return PlaybackServerEntry(
            watchedAtMs = at,
            title = title,
            subtitle = subtitle,
            kind = kind,
            streamId = sid,
            containerExtension = ext,
        )
    }

    private fun classifyKind(o: JSONObject): PlaybackMediaKind {
        val st = o.optString("stream_type").lowercase(Locale.US)
        return when {
            // A missing stream_type reads as an empty string, so the checks fall through to the
            // series fields and then to VOD.
            st.contains("live") || st == "created_live" || st == "radio_streams" -> PlaybackMediaKind.LIVE
            st.contains("movie") || st.contains("vod") -> PlaybackMediaKind.VOD
            st.contains("series") || st.contains("episode") -> PlaybackMediaKind.SERIES_EPISODE
            o.has("series_id") || o.has("season") || o.has("episode_num") -> PlaybackMediaKind.SERIES_EPISODE
            else -> PlaybackMediaKind.VOD
        }
    }

    private fun buildSubtitle(o: JSONObject, mainTitle: String): String? {
        val parts = mutableListOf<String>()
        // Example: progress "12:30" and program "News" give "12:30 News"; a program equal to the
        // title, ignoring case, is left out.
        stringFrom(o, "progress", "offset", "time_watched", "position")
            ?.takeIf { it.isNotBlank() }
            ?.let { parts.add(it.trim()) }
        stringFrom(
            o,
            "programme",
            "program",
            "now_playing",
            "epg_title",
            "show_name",
            "plot",
        )?.takeIf { it.isNotBlank() && !it.equals(mainTitle, ignoreCase = true) }
            ?.let { parts.add(it.trim()) }
        if (parts.isEmpty()) return null
        return parts.joinToString(" ").trim().takeIf { it.isNotEmpty() }
    }

    private fun timeMsFrom(o: JSONObject): Long {
        val keys = listOf(
            "watched_at",
            "last_watched",
            "time",
            "updated_at",
            "created_at",
            "date",
            "start_time",
            "timestamp",
            "last_viewed",
            "added",
        )
        for (k in keys) {
            if (!o.has(k)) continue
            val raw = o.opt(k) ?: continue
            if (raw is Number) {
                val n = raw.toLong()
                // Values below ten billion are taken as seconds, so 1700000000 becomes
                // 1700000000000 ms.
                return if (n < 10_000_000_000L) n * 1000L else n
            }
            // Strings that aren't plain integers, such as formatted date text, are skipped in
            // favour of the next key.
            val s = raw.toString().trim()
            s.toLongOrNull()?.let { n ->
                return if (n < 10_000_000_000L) n * 1000L else n
            }
        }
        // With no usable time the entry is stamped with the current time, so it sorts as newest.
        return System.currentTimeMillis()
    }

    private fun intFrom(o: JSONObject, vararg keys: String): Int? {
        for (k in keys) {
            if (!o.has(k)) continue
            val v = o.opt(k) ?: continue
            // Fractional numbers are truncated; string values must be plain integers, so "12.5"
            // moves on to the next key.
            if (v is Number) return v.toInt()
            v.toString().trim().toIntOrNull()?.let { return it }
        }
        return null
    }

    private fun stringFrom(o: JSONObject, vararg keys: String): String? {
        for (k in keys) {
            // optString yields an empty string for a missing key and "null" for a JSON null, so
            // nulls are skipped and blank values fall through to the next key.
            if (o.isNull(k)) continue
            val v = o.optString(k).trim()
            if (v.isNotEmpty()) return v
        }
        return null
    }
}
