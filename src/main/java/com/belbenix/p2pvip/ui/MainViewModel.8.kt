package com.belbenix.p2pvip.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbenix.p2pvip.data.PlaybackHistoryParser
import com.belbenix.p2pvip.data.Series
import com.belbenix.p2pvip.data.SeriesDetail
import com.belbenix.p2pvip.data.TmdbService
import com.belbenix.p2pvip.data.XtreamService
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {

    private val service: XtreamService

    private val tmdb = TmdbService()

    private val username: String
    private val password: String
    private var seriesDetailJob: Job? = null
    private var playbackJob: Job? = null

    fun openSeriesDetail(series: Series) {
        selectedSeries = series
        // limpa estado anterior
        seriesDetail = null
        selectedSeason = null
        seriesSynopsis = series.plot ?: ""

        // cancela loading anterior
        seriesDetailJob?.cancel()
        seriesDetailJob = viewModelScope.launch {
            isSeriesDetailLoading = true
            try {
                // A short pause before the request means rapid repeated taps cancel this job
                // before any network call is made.
                delay(600)
                val detail = service.getSeriesInfo(
                    user = username,
                    pass = password,
                    seriesId = series.series_id
                )

                seriesDetail = detail

                val seasons = detail.seasons ?: emptyList()

                // Picks the lowest season_number as the default. With no seasons this is null.
                selectedSeason = seasons.sortedBy { it.season_number }.firstOrNull()

                val tmdbSeasons = fetchTmdbTvOverview(series.name)
                // Priority is TMDB overview, then the series plot, then a fixed message.
                seriesSynopsis = if (tmdbSeasons.isNotBlank()) tmdbSeasons
                else if (!series.plot.isNullOrBlank()) series.plot!!
                else "Sinopse indisponível."


            } catch (e: Exception) {
                e.printStackTrace()
                // If the series info request fails, the synopsis is still filled from TMDB or the
                // plot.
                val tmdbFallback = fetchTmdbTvOverview(series.name)
                seriesSynopsis = tmdbFallback.ifBlank { series.plot ?: "Sinopse indisponível." }
            } finally {
                isSeriesDetailLoading = false
            }
        }
    }

    fun clearSeriesDetail() {
        seriesDetailJob?.cancel()
        selectedSeries = null
        seriesDetail = null
        selectedSeason = null
        seriesSynopsis = ""
    }

    suspend fun getSeriesDetail(seriesId: Int): SeriesDetail? {
        return try {
            service.getSeriesInfo(
                user = username,
                pass = password,
                seriesId = seriesId
            )
        } catch (e: Exception) {
            // Any failure is reported to the caller as null instead of throwing.
            null
        }
    }

    fun loadPlaybackHistory() {
        // Without credentials no action can succeed, so loading state is left untouched.
        if (username.isBlank() || password.isBlank()) return
        playbackJob?.cancel()
        playbackJob = viewModelScope.launch {
            isPlaybackLoading = true
            playbackEmptyHint = null
            try {
                // Same debounce as the series detail: a repeated call inside 350 ms cancels this
                // one before it reaches the server.
                delay(350)

                val actions = listOf(
                    "get_user_watching",
                    "get_watching_log",
                    "get_user_watch_log",
                    "get_user_activity",
                    "get_playback",
                    "get_user_playback"
                )

                // tenta cada ação até uma devolver entradas
                for (action in actions) {
                    // Stop between attempts once a newer call or clearSeriesDetail-style cancel
                    // has replaced this job, so stale results never overwrite the state.
                    if (!isActive) return@launch
                    try {
                        val body = service.getPlayerActionRaw(
                            user = username,
                            pass = password,
                            action = action
                        ).use { it.string() }
                        if (body.isBlank()) continue
                        val (live, vod) = PlaybackHistoryParser.splitLiveAndVod(body)
                        // The first action whose body parses to at least one live or VOD entry
                        // wins. Empty results fall through to the next action, as do failures,
                        // since the catch below swallows them.
                        if (live.isNotEmpty() || vod.isNotEmpty()) {
                            playbackLiveEntries = live
                            playbackVodEntries = vod
                            playbackEmptyHint = null
                            return@launch
                        }
                    } catch (_: Exception) {
                    }
                }

                // Reached only when every action was blank, empty or failed, so the lists are
                // reset and the hint explains the empty screen.
                playbackLiveEntries = emptyList()
                playbackVodEntries = emptyList()
                playbackEmptyHint =
                    "Sem registos de playback devolvidos pelo servidor para esta conta."
            } finally {
                isPlaybackLoading = false
            }
        }
    }
}
