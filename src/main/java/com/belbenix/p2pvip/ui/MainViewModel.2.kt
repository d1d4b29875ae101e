package com.belbenix.p2pvip.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.belbenix.p2pvip.data.CatalogDiskCache
import com.belbenix.p2pvip.data.Category
import com.belbenix.p2pvip.data.PlaybackServerEntry
import com.belbenix.p2pvip.data.PreferenceManager

class MainViewModel : ViewModel() {
    private val preferenceManager: PreferenceManager

    private val catalogCache: CatalogDiskCache

    var playbackLiveEntries by mutableStateOf<List<PlaybackServerEntry>>(emptyList())

    var playbackVodEntries by mutableStateOf<List<PlaybackServerEntry>>(emptyList())

    var isPlaybackLoading by mutableStateOf(false)

    var playbackEmptyHint by mutableStateOf<String?>(null)

    /** Aba lateral do menu principal. */
    var uiMainTab by mutableStateOf(PreferenceManager.DEFAULT_MAIN_TAB)

    /** Aba principal guardada antes de abrir o player; usada por [restoreMainTabAfterPlayer]. */
    private var mainTabAnchoredBeforePlayer: String? = null

    /** Lembra a aba principal atual antes de abrir o player. */
    fun anchorMainTabBeforePlayer() {
        mainTabAnchoredBeforePlayer = uiMainTab
    }

    /**
     * Volta à aba guardada; na aba `vods` esvazia também os detalhes de filme e série.
     */
    fun restoreMainTabAfterPlayer() {
        // Without a saved tab this does nothing; clearing the anchor makes a second call a no-op
        // until the player is anchored again.
        val t = mainTabAnchoredBeforePlayer ?: return
        mainTabAnchoredBeforePlayer = null
        uiMainTab = t
        // Only the "vods" tab also clears movie and series detail, so returning there after the
        // player shows the category lists, not the last opened item.
        if (t == "vods") {
            clearMovieDetail()
            clearSeriesDetail()
        }
    }

    private fun accountKey(): String {
        val u = preferenceManager.url.trim().trimEnd('/')
        val usr = preferenceManager.user.trim()
        // An empty key means no account is configured; callers treat it as "skip the disk cache"
        // rather than sharing one cache between accounts.
        return if (u.isNotEmpty() && usr.isNotEmpty()) "$u|$usr" else ""
    }

    /**
     * Restaura do [CatalogDiskCache] as categorias e listas guardadas para a conta atual
     * (validade máxima de 8 horas).
     */
    private fun restoreCatalogFromDisk() {
        val key = accountKey()
        if (key.isBlank()) return
        // 28_800_000 ms is 8 hours; older entries come back as null. An empty cached list never
        // replaces the categories already in memory.
        catalogCache.readLiveCategories(key, 28_800_000L)?.let {
            if (it.isNotEmpty()) liveCategories = it
        }
        catalogCache.readVodCategories(key, 28_800_000L)?.let {
            if (it.isNotEmpty()) vodCategories = it
        }
        catalogCache.readSeriesCategories(key, 28_800_000L)?.let {
            if (it.isNotEmpty()) seriesCategories = it
        }
        // The saved category is used only if it still exists in the restored list; otherwise the
        // first category is used, and with no categories no streams are read.
        val liveCat = preferenceManager.lastLiveCategoryId?.takeIf { id ->
            liveCategories.any { it.category_id == id }
        } ?: liveCategories.firstOrNull()?.category_id
        if (liveCat != null) {
            catalogCache.readLiveStreams(key, liveCat, 28_800_000L)?.let {
                if (it.isNotEmpty()) setLiveStreams(it)
            }
        }
        val seriesCat = preferenceManager.lastSeriesCategoryId?.takeIf { id ->
            seriesCategories.any { it.category_id == id }
        } ?: seriesCategories.firstOrNull()?.category_id
        if (seriesCat != null) {
            catalogCache.readSeriesList(key, seriesCat, 28_800_000L)?.let {
                if (it.isNotEmpty()) setSeriesList(it)
            }
        }
        // For movies, a category whose name contains "destaque" (any case) is tried before the
        // first one.
        val vodCat = preferenceManager.lastVodCategoryId?.takeIf { id ->
            vodCategories.any { it.category_id == id }
        } ?: vodCategories.find { it.category_name.contains("destaque", ignoreCase = true) }
            ?.category_id
            ?: vodCategories.firstOrNull()?.category_id
        if (vodCat != null) {
            catalogCache.readVodStreams(key, vodCat, 28_800_000L)?.let {
                if (it.isNotEmpty()) setVodStreams(it)
            }
        }
    }

    /** Categoria de filmes com o id salvo, ou null se não houver. */
    fun preferredVodCategory(): Category? {
        val stored = preferenceManager.lastVodCategoryId ?: return null
        return vodCategories.find { it.category_id == stored }
    }

    /** Categoria de séries com o id salvo, ou null se não houver. */
    fun preferredSeriesCategory(): Category? {
        val stored = preferenceManager.lastSeriesCategoryId ?: return null
        return seriesCategories.find { it.category_id == stored }
    }

    fun lastLiveCategoryIdOrNull(): String? = preferenceManager.lastLiveCategoryId

    fun clearLiveEpgPanel() {
        selectedLiveStream = null
        epgListings = emptyList()
        epgLoading = false
    }

    private fun loadPanelUiFromPrefs() {
        panelLogoHome = preferenceManager.panelLogoHome
        panelWallpaperHome = preferenceManager.panelWallpaperHome
        homeWebviewUrl = preferenceManager.panelHomeWebviewUrl
    }

}
