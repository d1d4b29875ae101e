package com.belbenix.p2pvip.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbenix.p2pvip.data.CatalogDiskCache
import com.belbenix.p2pvip.data.PreferenceManager
import com.belbenix.p2pvip.data.XtreamService
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows one part of the MainViewModel class: the catalog loading routine,
// which sets the loading flag, refreshes the account and category data and stores it.
// Members used here, declared in other parts of the class:
// var userInfo: UserInfo?
// var liveCategories: List<Category>
// var vodCategories: List<Category>
// var seriesCategories: List<Category>
// var loading: Boolean
// private fun accountKey(): String
class MainViewModel : ViewModel() {

    private val username: String
    private val password: String
    private val preferenceManager: PreferenceManager
    private val catalogCache: CatalogDiskCache
    private val service: XtreamService

    private val loadDataMutex = Mutex()

    private fun loadData() {
        viewModelScope.launch {
            // Overlapping calls wait here, so only one load runs at a time and they never
            // interleave their writes to the category lists and cache.
            loadDataMutex.withLock {
                loading = true
                try {
                        val sm = preferenceManager
                        val tUser = 400L
                        val tBetween = 1950L

                        delay(750L)

                        // Restore the cached account info while the player API snapshot is still fresh
                        if (sm.peekXtreamPlayerApiFresh(90000L) &&
                            userInfo?.auth != 1
                        ) {
                            sm.readCachedXtreamUserInfo()?.let { userInfo = it }
                        }
                        // Checked again after the restore above, so a fresh snapshot with auth 1
                        // skips the network login entirely.
                        if (!sm.peekXtreamPlayerApiFresh(90000L) ||
                            userInfo?.auth != 1
                        ) {
                            val resp = service.login(username, password)
                            userInfo = resp.userInfo
                            if (resp.userInfo?.auth == 1) {
                                // The auth check just above means userInfo is non-null here.
                                sm.saveXtreamPlayerApiSnapshot(resp.userInfo!!)
                            } else {
                                // Any response without auth 1 drops the snapshot, so a later load
                                // logs in again.
                                sm.clearXtreamPlayerApiSnapshot()
                            }
                        } else {
                            delay(tUser)
                        }
                        val liveBootstrapFresh =
                            liveCategories.isNotEmpty() && sm.peekLoginLiveBootstrapFresh()
                        // The live fetch is skipped only when categories are already present and
                        // the login bootstrap mark is fresh. Clearing the mark makes that skip
                        // happen once, and the next load fetches again.
                        if (liveBootstrapFresh) {
                            sm.clearLoginLiveBootstrapMark()
                        } else {
                            delay(tBetween)
                            val live = service.getLiveCategories(username, password)
                            liveCategories = live
                            catalogCache.writeLiveCategories(accountKey(), live)
                        }
                        // VOD and series lists are always refetched, each after the same pause.
                        delay(tBetween)
                        val vod = service.getVodCategories(username, password)
                        vodCategories = vod
                        catalogCache.writeVodCategories(accountKey(), vod)
                        delay(tBetween)
                        val series = service.getSeriesCategories(username, password)
                        seriesCategories = series
                        catalogCache.writeSeriesCategories(accountKey(), series)
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    // Reset even on failure so the loading flag never stays set.
                    loading = false
                }
            }
        }
    }

}
