package com.belbenix.p2pvip.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbenix.p2pvip.data.CatalogDiskCache
import com.belbenix.p2pvip.data.LiveStream
import com.belbenix.p2pvip.data.PreferenceManager
import com.belbenix.p2pvip.data.XtreamService
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MainViewModel(
    private val preferenceManager: PreferenceManager,
    private val catalogCache: CatalogDiskCache,
    private val service: XtreamService,
    private val username: String,
    private val password: String,
    private val vodStreamsMutex: Mutex,
    private val seriesListMutex: Mutex,
) : ViewModel() {

    fun loadVodStreams(categoryId: String?) {
        viewModelScope.launch {
            // Loads run one at a time, so a later category request waits for the earlier fetch,
            // including its pause, before it reads the cache. Results are never set out of order.
            vodStreamsMutex.withLock {
                categoryId?.let { catId ->
                    val ak = accountKey()
                    // A blank account key stops here, before the last category is saved, so
                    // nothing is stored or fetched without an account.
                    if (ak.isBlank()) return@withLock
                    preferenceManager.setLastVodCategoryId(catId)
                    // Cache entries are valid for 8 hours
                    val cached = catalogCache.readVodStreams(ak, catId, 28_800_000L)
                    // An empty cached list counts as a miss, so an empty category is fetched again
                    // on every call.
                    if (cached.isNullOrEmpty()) {
                        try {
                            // Short pause before calling the API
                            delay(1_950L)
                            val streams = service.getVodStreams(username, password, categoryId = catId)
                            setVodStreams(streams)
                            // The cache is written only after the list is set, so the screen
                            // updates even if the write throws.
                            catalogCache.writeVodStreams(ak, catId, streams)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        setVodStreams(cached)
                    }
                }
            }
        }
    }

    fun loadSeries(categoryId: String?) {
        viewModelScope.launch {
            seriesListMutex.withLock {
                // A null category does nothing and leaves the list unchanged.
                categoryId?.let { catId ->
                    val ak = accountKey()
                    if (ak.isBlank()) return@withLock
                    preferenceManager.setLastSeriesCategoryId(catId)
                    // Cache entries are valid for 8 hours
                    val cached = catalogCache.readSeriesList(ak, catId, 28_800_000L)
                    if (cached.isNullOrEmpty()) {
                        try {
                            // Short pause before calling the API
                            delay(1_950L)
                            val data = service.getSeries(username, password, categoryId = catId)
                            setSeriesList(data)
                            catalogCache.writeSeriesList(ak, catId, data)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        setSeriesList(cached)
                    }
                }
            }
        }
    }

    fun selectLiveChannel(stream: LiveStream) {
        setSelectedLiveStream(stream)
        loadShortEpg(stream.stream_id)
    }

}
