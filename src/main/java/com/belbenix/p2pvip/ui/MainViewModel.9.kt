package com.belbenix.p2pvip.ui

import androidx.lifecycle.ViewModel
import com.belbenix.p2pvip.data.EpgListing
import com.belbenix.p2pvip.data.PreferenceManager
import com.belbenix.p2pvip.data.TmdbService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class MainViewModel(
    private val preferenceManager: PreferenceManager,
    private val tmdb: TmdbService,
    private val tmdbKey: String,
    private val username: String,
    private val password: String
) : ViewModel() {

    fun getStreamUrl(streamId: Int, extension: String = "m3u8", type: String = "live"): String {
        var baseUrl = preferenceManager.getUrl()
        // A trailing slash is added so the path segments join correctly whether or not the stored
        // URL has one.
        if (!baseUrl.endsWith("/")) baseUrl += "/"
        // Live URLs always end in .ts and ignore extension; an unknown type gives an empty string.
        return when (type) {
            "live" -> "${baseUrl}live/$username/$password/$streamId.ts"
            "movie" -> "${baseUrl}movie/$username/$password/$streamId.$extension"
            "series" -> "${baseUrl}series/$username/$password/$streamId.$extension"
            else -> ""
        }
    }

    private suspend fun fetchTmdbMovieOverview(rawTitle: String): String {
        val (query, year) = parseTitleYear(rawTitle)
        return try {
            val search = tmdb.searchMovie(tmdbKey, query)
            val hits = search.results ?: emptyList()
            // Prefer the hit whose release year matches the year in the title
            val hit = if (year != null) {
                // Release dates are compared on their first four characters; a missing or
                // non-numeric date never matches, and the first hit is used when no year matches.
                hits.firstOrNull { it.release_date?.take(4)?.toIntOrNull() == year } ?: hits.firstOrNull()
            } else {
                hits.firstOrNull()
            } ?: return ""
            // A hit without an id, an empty result list or any thrown exception all yield an empty
            // overview rather than an error.
            tmdb.movieDetails(hit.id ?: return "", tmdbKey).overview.orEmpty()
        } catch (e: Exception) {
            ""
        }
    }

    private suspend fun fetchTmdbTvOverview(rawTitle: String): String {
        val (query, year) = parseTitleYear(rawTitle)
        return try {
            val search = tmdb.searchTv(tmdbKey, query)
            val hits = search.results ?: emptyList()
            // Prefer the hit whose first air year matches the year in the title
            val hit = if (year != null) {
                // Same year match as for movies, using the first air date.
                hits.firstOrNull { it.first_air_date?.take(4)?.toIntOrNull() == year } ?: hits.firstOrNull()
            } else {
                hits.firstOrNull()
            } ?: return ""
            tmdb.tvDetails(hit.id ?: return "", tmdbKey).overview.orEmpty()
        } catch (e: Exception) {
            ""
        }
    }

    // Splits "Title - 2020" style names into the title and the trailing year
    private fun parseTitleYear(full: String): Pair<String, Int?> {
        val trimmed = full.trim()
        // Lazy title group takes the shortest prefix, so "Title - 2020" splits at the separator
        // run; a year must end the string, so "2020 Title" gets no year.
        val m = Regex("^(.+?)[\\s\\-–—]+(\\d{4})\\s*$").find(trimmed)
        return if (m != null) {
            // Separator characters left on the title are trimmed off. The year group is four
            // digits, so toIntOrNull always succeeds.
            m.groupValues[1].trim(' ', '-', '–', '—') to m.groupValues[2].toIntOrNull()
        } else {
            trimmed to null
        }
    }

    fun updateDeviceType(value: String) {
        // Any value other than "mobile" (case-insensitive) is stored as "tv", so only two values
        // ever reach preferences.
        val v = if (value.equals("mobile", ignoreCase = true)) "mobile" else "tv"
        preferenceManager.setDeviceType(v)
        setDeviceType(v)
    }

    fun updateHideSidebar(value: Boolean) {
        preferenceManager.setHideSidebar(value)
        setHideSidebar(value)
    }

    fun updateLaunchOnBoot(value: Boolean) {
        preferenceManager.setLaunchOnBoot(value)
        setLaunchOnBoot(value)
    }

    fun updateAppLanguage(value: String) {
        val v = if (value.equals("en", ignoreCase = true)) "en" else "pt"
        preferenceManager.setAppLanguage(v)
        setAppLanguage(v)
    }

    fun updatePreferredPlayer(value: String) {
        val v = if (value.equals("native", ignoreCase = true)) "native" else "exo"
        preferenceManager.setPreferredPlayer(v)
        setPreferredPlayer(v)
    }

    fun setParentalPasswordOverride(value: String) {
        preferenceManager.setParentalPasswordOverride(value.trim())
    }

    companion object {
        fun epgStartLabel(listing: EpgListing): String {
            // Timestamps are Unix seconds; startTimestamp wins, and a numeric start is the
            // fallback.
            val ts = listing.startTimestamp?.toLongOrNull() ?: listing.start?.toLongOrNull()
            // A non-numeric start is shown as is.
            if (ts == null) return listing.start ?: "--:--"
            return SimpleDateFormat("HH:mm", Locale("pt", "BR")).format(Date(ts * 1000L))
        }

        fun formatExpDate(raw: String?): String {
            if (raw.isNullOrBlank()) return "---"
            // Non-numeric input is returned unchanged rather than treated as an error.
            val unix = raw.toLongOrNull() ?: return raw
            val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR"))
            sdf.timeZone = TimeZone.getDefault()
            return sdf.format(Date(unix * 1000L))
        }

        fun epgDayLabel(listing: EpgListing): String {
            val ts = listing.startTimestamp?.toLongOrNull() ?: listing.start?.toLongOrNull() ?: return ""
            return SimpleDateFormat("EEE, MM-dd", Locale("pt", "BR")).format(Date(ts * 1000L))
        }
    }
}
