package com.belbenix.p2pvip.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbenix.p2pvip.data.CatalogDiskCache
import com.belbenix.p2pvip.data.Category
import com.belbenix.p2pvip.data.EpgListing
import com.belbenix.p2pvip.data.LiveStream
import com.belbenix.p2pvip.data.Movie
import com.belbenix.p2pvip.data.NetworkClients
import com.belbenix.p2pvip.data.PanelConfigRepository
import com.belbenix.p2pvip.data.PlaybackServerEntry
import com.belbenix.p2pvip.data.PreferenceManager
import com.belbenix.p2pvip.data.Season
import com.belbenix.p2pvip.data.Series
import com.belbenix.p2pvip.data.SeriesDetail
import com.belbenix.p2pvip.data.TmdbService
import com.belbenix.p2pvip.data.UserInfo
import com.belbenix.p2pvip.data.VodInfoResponse
import com.belbenix.p2pvip.data.XtreamService
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class MainViewModel(
    private val preferenceManager: PreferenceManager,
    private val panelRepository: PanelConfigRepository,
    private val catalogCache: CatalogDiskCache,
) : ViewModel() {

    /**
     * The client is built once from the URL saved at construction, so a later URL change in
     * preferences does not reach this instance.
     */
    private val service: XtreamService = NetworkClients.xtream(preferenceManager.url)
    private val tmdb: TmdbService = NetworkClients.tmdb
    private val tmdbKey: String = NetworkClients.tmdbApiKey()

    /**
     * Credentials are read once here; changing them in preferences needs a new view model to take
     * effect.
     */
    private val username = preferenceManager.user
    private val password = preferenceManager.pass

    /**
     * The detail and playback jobs are kept so a newer request can replace an earlier one of the
     * same kind.
     */
    private var movieDetailJob: Job? = null
    private var seriesDetailJob: Job? = null
    private var playbackJob: Job? = null
    /** Main tab active before opening the player. */
    private var mainTabAnchoredBeforePlayer: String? = null

    var userInfo by mutableStateOf<UserInfo?>(null)

    var liveCategories by mutableStateOf<List<Category>>(emptyList())
    var vodCategories by mutableStateOf<List<Category>>(emptyList())
    var seriesCategories by mutableStateOf<List<Category>>(emptyList())
    var liveStreams by mutableStateOf<List<LiveStream>>(emptyList())
    var vodStreams by mutableStateOf<List<Movie>>(emptyList())
    var seriesList by mutableStateOf<List<Series>>(emptyList())
    var selectedLiveStream by mutableStateOf<LiveStream?>(null)
    var epgListings by mutableStateOf<List<EpgListing>>(emptyList())
    var isEpgLoading by mutableStateOf(false)
    var liveFavoriteIds by mutableStateOf(preferenceManager.getLiveFavoriteIds())
    var nowPlayingByStreamId by mutableStateOf<Map<Int, String>>(emptyMap())
    var selectedMovie by mutableStateOf<Movie?>(null)
    var movieVodInfo by mutableStateOf<VodInfoResponse?>(null)
    var movieSynopsis by mutableStateOf("")
    var isMovieDetailLoading by mutableStateOf(false)
    /**
     * Separate mutexes keep loads of the same catalog section from running at once, while
     * different sections can load in parallel.
     */
    private val loadDataMutex = Mutex()
    private val liveStreamsMutex = Mutex()
    private val vodStreamsMutex = Mutex()

    companion object {
        // 8 hours in milliseconds: 8 × 60 × 60 × 1000 = 28,800,000.
        private const val CATALOG_TTL_MS = 8L * 60L * 60L * 1000L
        /**
         * Reutilizar peticiones recientes a `player_api.php`.
         */
        const val XTREAM_LOGIN_MIN_INTERVAL_MS = 90_000L
        private const val API_STAGGER_MS = 1950L

        private const val FAVORITES_CATEGORY_DELAY_MS = 2_200L
    }

    var selectedSeries by mutableStateOf<Series?>(null)
    var seriesDetail by mutableStateOf<SeriesDetail?>(null)
    var selectedSeason by mutableStateOf<Season?>(null)
    var seriesSynopsis by mutableStateOf("")
    var isSeriesDetailLoading by mutableStateOf(false)
    private val seriesListMutex = Mutex()

    var isLoading by mutableStateOf(false)
    var panelLogoHome by mutableStateOf(preferenceManager.panelLogoHome)
    var panelWallpaperHome by mutableStateOf(preferenceManager.panelWallpaperHome)
    var homeWebviewUrl by mutableStateOf(preferenceManager.panelHomeWebviewUrl)

    var deviceType by mutableStateOf(preferenceManager.getDeviceType())
    var hideSidebar by mutableStateOf(preferenceManager.getHideSidebar())
    var launchOnBoot by mutableStateOf(preferenceManager.getLaunchOnBoot())
    var appLanguage by mutableStateOf(preferenceManager.getAppLanguage())
    var preferredPlayer by mutableStateOf(preferenceManager.getPreferredPlayer())
    var playbackLiveEntries by mutableStateOf<List<PlaybackServerEntry>>(emptyList())
    var playbackVodEntries by mutableStateOf<List<PlaybackServerEntry>>(emptyList())
    var isPlaybackLoading by mutableStateOf(false)
    var playbackEmptyHint by mutableStateOf<String?>(null)
    /**
     * Starts on "home"; the tab open before the player is stored in mainTabAnchoredBeforePlayer.
     */
    var uiMainTab by mutableStateOf("home")

    init {
        // Disk catalog is restored before any network work, so lists can show cached data while
        // loadData runs.
        restoreCatalogFromDisk()
        // 90 s de caché: solo con metadata cacheada `auth == 1`.
        if (preferenceManager.peekXtreamPlayerApiFresh(
                XTREAM_LOGIN_MIN_INTERVAL_MS,
            )
        ) {
            // The cached user info is applied only when the last player_api call is within 90 s
            // and the cached record has auth == 1; otherwise userInfo stays null until loadData
            // sets it.
            preferenceManager.readCachedXtreamUserInfo()?.takeIf { it.auth == 1 }?.let { userInfo = it }
        }
        // Panel refresh runs in its own coroutine, so loadData below starts without waiting for
        // it; the panel UI fields keep their preference values until loadPanelUiFromPrefs runs.
        viewModelScope.launch {
            panelRepository.refreshInto(preferenceManager, false)
            loadPanelUiFromPrefs()
        }
        loadData()
    }
}
