package com.belbenix.p2pvip.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbenix.p2pvip.data.Movie
import com.belbenix.p2pvip.data.XtreamService
import com.belbenix.p2pvip.data.decodeEpgText
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// This file shows one part of the MainViewModel class: the short EPG loading, the movie
// detail loading and the clearing of the movie detail. The members below are declared in
// other parts of the class and are used here:
//   var epgListings: List<EpgListing>
//   var epgLoading: Boolean
//   var nowPlayingByStreamId: Map<Int, String>
//   var selectedMovie: Movie?
//   var movieVodInfo: VodInfoResponse?
//   var movieSynopsis: String
//   var movieDetailLoading: Boolean
//   private suspend fun fetchTmdbMovieOverview(rawTitle: String): String
class MainViewModel(
    private val username: String,
    private val password: String
) : ViewModel() {
    private val service = XtreamService.create()

    private var movieDetailJob: Job? = null

    fun loadShortEpg(streamId: Int) {
        viewModelScope.launch {
            epgLoading = true
            try {
                // Waits 450 ms before the request, and nothing cancels an earlier launch, so two
                // quick calls both run and the last one to finish sets epgListings.
                delay(450)
                val wrap = service.getShortEpg(username = username, password = password, streamId = streamId)
                // A null listing array becomes an empty list, so a channel without EPG clears the
                // previous listings instead of failing.
                val list = (wrap.epgListings ?: emptyList()).map { listing ->
                    listing.copy(
                        title = decodeEpgText(listing.title),
                        description = listing.description?.let { decodeEpgText(it) }
                    )
                }

                epgListings = list

                // O primeiro programa da lista vira o "agora passando" do canal
                val first = epgListings.firstOrNull()?.title?.trim()
                // A blank first title leaves the channel's earlier "now playing" entry in place
                // rather than removing it.
                if (!first.isNullOrEmpty()) {
                    // Builds a new map instead of mutating, so the entry for this streamId is
                    // replaced and other channels are kept.
                    nowPlayingByStreamId = nowPlayingByStreamId + (streamId to first)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                epgListings = emptyList()
            } finally {
                epgLoading = false
            }
        }
    }

    // -------------------- FILMES --------------------

    fun openMovieDetail(movie: Movie) {
        selectedMovie = movie
        movieVodInfo = null
        movieSynopsis = ""

        // Cancelling the previous load keeps a slower request for an earlier movie from
        // overwriting the synopsis and VOD info of the movie now selected.
        movieDetailJob?.cancel()
        movieDetailJob = viewModelScope.launch {
            movieDetailLoading = true
            try {
                // 1) Tenta VOD no Xtream
                val info = service.getVodInfo(username, password, stream_id = movie.stream_id)
                movieVodInfo = info

                val serverPlot = info.info?.plot ?: ""

                // 2) Sempre consulta o TMDB
                val tmdbPlot = fetchTmdbMovieOverview(movie.name)

                // prioridade: TMDB > servidor > texto padrão
                movieSynopsis = when {
                    tmdbPlot.isNotBlank() -> tmdbPlot
                    serverPlot.isNotBlank() -> serverPlot
                    else -> "Sinopse indisponível."
                }

            } catch (e: Exception) {
                // A CancellationException from the cancel above is also caught here, so a
                // cancelled load still makes one more TMDB call before the finally runs.
                e.printStackTrace()

                // se Xtream falhou, tenta TMDB mesmo assim
                val tmdbPlot = fetchTmdbMovieOverview(movie.name)
                movieSynopsis = tmdbPlot.ifBlank { "Sinopse indisponível." }

            } finally {
                movieDetailLoading = false
            }
        }
    }

    /**
     * Clearing does not reset movieDetailLoading; the cancelled job's finally block does that.
     */
    fun clearMovieDetail() {
        movieDetailJob?.cancel()
        selectedMovie = null
        movieVodInfo = null
        movieSynopsis = ""
    }

}
