package com.belbenix.p2pvip.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbenix.p2pvip.data.CatalogDiskCache
import com.belbenix.p2pvip.data.LiveStream
import com.belbenix.p2pvip.data.PreferenceManager
import com.belbenix.p2pvip.data.XtreamService
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MainViewModel : ViewModel() {
    private val preferenceManager: PreferenceManager
    private val catalogCache: CatalogDiskCache
    private val service: XtreamService
    private val username: String
    private val password: String
    private val liveStreamsMutex: Mutex

    fun loadFavoriteLiveStreams() {
        viewModelScope.launch {
            // The mutex makes overlapping calls run one after another, so two loads never
            // interleave their writes to liveStreams.
            liveStreamsMutex.withLock {
                liveStreams = try {
                    clearLiveEpgPanel()
                    val favs = preferenceManager.getLiveFavoriteIds()
                    liveFavoriteIds = favs
                    delay(900)
                    // If the full-list request fails, it becomes an empty list, so non-empty
                    // favorites fall through to the per-category scan.
                    val fromAll = try {
                        service.getLiveStreamsAll(username, password)
                    } catch (_: Exception) {
                        emptyList()
                    }
                    val byId = fromAll.filter { it.stream_id in favs }
                    // An empty favorites set returns the empty result at once and skips the slow
                    // per-category scan.
                    if (byId.isNotEmpty() || favs.isEmpty()) {
                        byId
                    } else {
                        // Si la lista completa no trae favoritos, se recorren las categorías una a una
                        val merged = mutableListOf<LiveStream>()
                        val acc = accountKey()
                        for (cat in liveCategories) {
                            // The scan stops early when the coroutine is cancelled, keeping what
                            // was merged so far.
                            if (!isActive) break
                            // Each category waits 2.2 s before its request, so ten categories add
                            // about 22 s.
                            delay(2200)
                            try {
                                val part = service.getLiveStreams(username, password, categoryId = cat.category_id)
                                merged.addAll(part)
                                if (acc.isNotBlank()) {
                                    // The cache is written only when there is a non-blank account
                                    // key.
                                    catalogCache.writeLiveStreams(acc, cat.category_id, part)
                                }
                            } catch (_: Exception) {
                            }
                        }
                        // A stream listed in several categories is kept once, first occurrence
                        // wins.
                        merged.distinctBy { it.stream_id }.filter { it.stream_id in favs }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    emptyList()
                }
            }
        }
    }

    fun toggleLiveChannelFavorite(stream: LiveStream) {
        liveFavoriteIds = preferenceManager.toggleLiveFavoriteStreamId(stream.stream_id)
    }

    fun nowPlayingSubtitle(streamId: Int): String =
        nowPlayingByStreamId[streamId] ?: "—"
}
