package com.belbenix.p2pvip.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbenix.p2pvip.data.CatalogDiskCache
import com.belbenix.p2pvip.data.PreferenceManager
import com.belbenix.p2pvip.data.XtreamService
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file is one part of the MainViewModel class. It shows the live stream loading
// logic and the fields it uses. Members used here but declared in other parts:
//   var liveStreams: List<LiveStream>
//   private fun accountKey(): String
class MainViewModel(
    application: Application,
    private val username: String,
    private val password: String
) : ViewModel() {

    private val preferenceManager = PreferenceManager(application)
    private val catalogCache = CatalogDiskCache(application)

    private val service = XtreamService()

    /** Evita race cuando el usuario cambia de categoría muy rápido. */
    private val liveStreamsMutex = Mutex()

    fun loadLiveStreams(categoryId: String?) {
        viewModelScope.launch {
            // The lock makes requests run one at a time, so an older fetch cannot overwrite a
            // newer list mid-way.
            liveStreamsMutex.withLock {
                if (categoryId == null) return@withLock
                val account = accountKey()
                if (account.isBlank()) return@withLock

                // The category is remembered even if the fetch below fails.
                preferenceManager.setLastLiveCategoryId(categoryId)
                // 28_800_000 ms is 8 hours, the oldest cached list accepted for this account and
                // category.
                val cached = catalogCache.readLiveStreams(account, categoryId, 28_800_000L)
                // An empty cached list counts as a miss and triggers a fresh fetch.
                if (cached != null && cached.isNotEmpty()) {
                    liveStreams = cached
                    return@withLock
                }

                try {
                    // This wait runs while the lock is held, so each queued category request is
                    // delayed in turn before it reaches the network.
                    delay(1950)
                    val list = service.getLiveStreams(username, password, categoryId = categoryId)
                    liveStreams = list
                    catalogCache.writeLiveStreams(account, categoryId, list)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
