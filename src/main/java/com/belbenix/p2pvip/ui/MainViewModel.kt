/*
 * Holds the screen state for a live, movie and series catalog served by a player API, and loads it
 * in a fixed, throttled order. Construction restores cached categories and lists from the disk
 * cache first. A background pass then logs in, or reuses a fresh cached account snapshot, and
 * refetches the category lists with pauses between requests. Per-category list loads each go
 * through their own mutex and prefer a non-empty disk cache entry over the network, writing fresh
 * results back under a key built from server URL and user. Detail screens, EPG and playback
 * history run as coroutines that write their results into Compose state fields the UI reads
 * directly.
 */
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
import com.belbenix.p2pvip.data.PlaybackHistoryParser
import com.belbenix.p2pvip.data.PlaybackServerEntry
import com.belbenix.p2pvip.data.PreferenceManager
import com.belbenix.p2pvip.data.Season
import com.belbenix.p2pvip.data.Series
import com.belbenix.p2pvip.data.SeriesDetail
import com.belbenix.p2pvip.data.TmdbService
import com.belbenix.p2pvip.data.UserInfo
import com.belbenix.p2pvip.data.VodInfoResponse
import com.belbenix.p2pvip.data.XtreamService
import com.belbenix.p2pvip.data.decodeEpgText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * State lives in mutableStateOf properties, so the UI recomposes when a whole value is reassigned;
 * list and map updates here assign a new collection rather than mutating the old one.
 */
class MainViewModel(
    private val preferenceManager: PreferenceManager,
    private val panelRepository: PanelConfigRepository,
    private val catalogCache: CatalogDiskCache,
) : ViewModel() {

    /**
     * The service is built once from the URL stored at construction, and username and password
     * below are read once too; only accountKey rereads these preferences on each call.
     */
    private val service: XtreamService = NetworkClients.xtream(preferenceManager.getUrl())
    private val tmdb: TmdbService = NetworkClients.tmdb
    /**
     * Read once and passed to every search and details call on the tmdb service.
     */
    private val tmdbKey: String = NetworkClients.tmdbApiKey()

    private val username = preferenceManager.getUser()
    private val password = preferenceManager.getPass()

    /**
     * Handles to the latest detail and playback coroutines; starting a new one cancels the
     * previous, so a slow earlier response cannot overwrite newer state.
     */
    private var movieDetailJob: Job? = null
    private var seriesDetailJob: Job? = null
    private var playbackJob: Job? = null
    /** Main tab active before opening the player. */
    private var mainTabAnchoredBeforePlayer: String? = null

    /**
     * Null until restored from a fresh snapshot or set by login, which can also store a null or an
     * info whose auth is not 1.
     */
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
    /**
     * Starts from the stored favorite ids and is replaced by the set returned when a favorite is
     * toggled or favorites are reloaded.
     */
    var liveFavoriteIds by mutableStateOf(preferenceManager.getLiveFavoriteIds())
    /**
     * Maps a channel id to its current programme title, filled from the first EPG entry each time
     * that channel's short EPG loads; entries stay after another channel is selected.
     */
    var nowPlayingByStreamId by mutableStateOf<Map<Int, String>>(emptyMap())
    var selectedMovie by mutableStateOf<Movie?>(null)
    var movieVodInfo by mutableStateOf<VodInfoResponse?>(null)
    var movieSynopsis by mutableStateOf("")
    var isMovieDetailLoading by mutableStateOf(false)
    /**
     * One mutex per loader: overlapping calls to the same loader run one after another instead of
     * interleaving, so the call that finishes last decides the list shown. liveStreamsMutex is
     * shared by the category and favorite loads.
     */
    private val loadDataMutex = Mutex()
    private val liveStreamsMutex = Mutex()
    private val vodStreamsMutex = Mutex()

    companion object {
        // 8 × 60 × 60 × 1000 = 28,800,000 ms, the maximum age passed to every catalog cache read.
        private const val CATALOG_TTL_MS = 8L * 60L * 60L * 1000L
        /**
         * Reutilizar peticiones recientes a `player_api.php`.
         */
        const val XTREAM_LOGIN_MIN_INTERVAL_MS = 90_000L
        // Pause taken before each catalog API request, so consecutive calls reach the server about
        // two seconds apart.
        private const val API_STAGGER_MS = 1950L

        // Pause before each request when favorites have to be gathered category by category; with
        // 30 categories the scan waits at least 30 × 2.2 = 66 seconds.
        private const val FAVORITES_CATEGORY_DELAY_MS = 2_200L

        // Uses startTimestamp first and start second, each only if it parses as whole seconds, and
        // multiplies by 1000 for Date; otherwise it returns the raw start text, or "--:--" when
        // there is none. The time is shown as HH:mm in the default time zone.
        fun epgStartLabel(listing: EpgListing): String {
            val ts = listing.startTimestamp?.toLongOrNull() ?: listing.start?.toLongOrNull()
            if (ts == null) return listing.start ?: "--:--"
            return SimpleDateFormat("HH:mm", Locale("pt", "BR")).format(Date(ts * 1000L))
        }

        // Treats the expiry as Unix seconds: null or blank gives "---", text that is not a number
        // comes back unchanged, and a number is multiplied by 1000 and shown as dd/MM/yyyy HH:mm
        // in the device's default time zone.
        fun formatExpDate(raw: String?): String {
            if (raw.isNullOrBlank()) return "---"
            val unix = raw.toLongOrNull() ?: return raw
            val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR"))
            sdf.timeZone = TimeZone.getDefault()
            return sdf.format(Date(unix * 1000L))
        }

        // Same timestamp lookup as epgStartLabel, but with no parseable value it returns an empty
        // string; the label is a short pt-BR weekday plus month and day.
        fun epgDayLabel(listing: EpgListing): String {
            val ts = listing.startTimestamp?.toLongOrNull() ?: listing.start?.toLongOrNull() ?: return ""
            return SimpleDateFormat("EEE, MM-dd", Locale("pt", "BR")).format(Date(ts * 1000L))
        }
    }

    var selectedSeries by mutableStateOf<Series?>(null)
    var seriesDetail by mutableStateOf<SeriesDetail?>(null)
    var selectedSeason by mutableStateOf<Season?>(null)
    var seriesSynopsis by mutableStateOf("")
    var isSeriesDetailLoading by mutableStateOf(false)
    /**
     * Serializes loadSeries calls the same way the live and movie mutexes serialize their loaders.
     */
    private val seriesListMutex = Mutex()

    var isLoading by mutableStateOf(false)
    /**
     * Seeded from preferences, so the last stored branding is visible before the refresh launched
     * in init rereads these three fields.
     */
    var panelLogoHome by mutableStateOf(preferenceManager.getPanelLogoHome())
    var panelWallpaperHome by mutableStateOf(preferenceManager.getPanelWallpaperHome())
    var homeWebviewUrl by mutableStateOf(preferenceManager.getPanelHomeWebviewUrl())

    var deviceType by mutableStateOf(preferenceManager.getDeviceType())
    var hideSidebar by mutableStateOf(preferenceManager.getHideSidebar())
    var launchOnBoot by mutableStateOf(preferenceManager.getLaunchOnBoot())
    var appLanguage by mutableStateOf(preferenceManager.getAppLanguage())
    var preferredPlayer by mutableStateOf(preferenceManager.getPreferredPlayer())
    /**
     * Filled by loadPlaybackHistory from the first player action that yields entries;
     * playbackEmptyHint is set only after every action came back blank, failed or parsed to
     * nothing.
     */
    var playbackLiveEntries by mutableStateOf<List<PlaybackServerEntry>>(emptyList())
    var playbackVodEntries by mutableStateOf<List<PlaybackServerEntry>>(emptyList())
    var isPlaybackLoading by mutableStateOf(false)
    var playbackEmptyHint by mutableStateOf<String?>(null)
    /**
     * Active main tab, "home" at start; "vods" is the value that makes restoreMainTabAfterPlayer
     * also clear movie and series details.
     */
    var uiMainTab by mutableStateOf("home")

    init {
        // Runs synchronously before anything is launched, so cached lists are visible immediately;
        // loadData later replaces the categories with fresh data.
        restoreCatalogFromDisk()
        // 90 s de caché: solo con metadata cacheada `auth == 1`.
        if (preferenceManager.peekXtreamPlayerApiFresh(
                XTREAM_LOGIN_MIN_INTERVAL_MS,
            )
        ) {
            // Only a snapshot with auth == 1 is accepted, so a cached rejected login is not shown
            // as signed in.
            preferenceManager.readCachedXtreamUserInfo()?.takeIf { it.auth == 1 }?.let { userInfo = it }
        }
        // Refreshes panel settings into preferences, then copies logo, wallpaper and home web view
        // URL from preferences into state.
        viewModelScope.launch {
            panelRepository.refreshInto(preferenceManager, false)
            loadPanelUiFromPrefs()
        }
        loadData()
    }


    /** Lembra a aba principal atual antes de abrir o player. */
    fun anchorMainTabBeforePlayer() {
        mainTabAnchoredBeforePlayer = uiMainTab
    }

    /**
     * Volta à aba guardada; na aba `vods` esvazia também os detalhes de filme e série.
     */
    fun restoreMainTabAfterPlayer() {
        val t = mainTabAnchoredBeforePlayer ?: return
        mainTabAnchoredBeforePlayer = null
        uiMainTab = t
        if (t == "vods") {
            clearMovieDetail()
            clearSeriesDetail()
        }
    }

    /**
     * The key is the trimmed server URL without trailing slashes, a "|" and the trimmed user, so a
     * URL written with or without a final "/" shares entries. If either part is empty the key is
     * "", which makes the restore and the per-category loaders return without doing anything.
     */
    private fun accountKey(): String {
        val u = preferenceManager.getUrl().trim().trimEnd('/')
        val usr = preferenceManager.getUser().trim()
        return if (u.isNotEmpty() && usr.isNotEmpty()) "$u|$usr" else ""
    }

    /**
     * Restaura do [CatalogDiskCache] as categorias e listas guardadas para a conta atual
     * (validade máxima de 8 horas).
     */
    private fun restoreCatalogFromDisk() {
        val key = accountKey()
        if (key.isBlank()) return
        // Entries older than CATALOG_TTL_MS (8 hours) come back as null. An empty cached list never
        // replaces the categories already in memory.
        catalogCache.readLiveCategories(key, CATALOG_TTL_MS)?.let {
            if (it.isNotEmpty()) liveCategories = it
        }
        catalogCache.readVodCategories(key, CATALOG_TTL_MS)?.let {
            if (it.isNotEmpty()) vodCategories = it
        }
        catalogCache.readSeriesCategories(key, CATALOG_TTL_MS)?.let {
            if (it.isNotEmpty()) seriesCategories = it
        }
        // Uses the saved live category if it still exists among the restored categories, else the
        // first category; with no categories no streams are restored.
        val liveCat = preferenceManager.getLastLiveCategoryId()?.takeIf { id ->
            liveCategories.any { it.category_id == id }
        } ?: liveCategories.firstOrNull()?.category_id
        if (liveCat != null) {
            catalogCache.readLiveStreams(key, liveCat, CATALOG_TTL_MS)?.let {
                if (it.isNotEmpty()) liveStreams = it
            }
        }
        val seriesCat = preferenceManager.getLastSeriesCategoryId()?.takeIf { id ->
            seriesCategories.any { it.category_id == id }
        } ?: seriesCategories.firstOrNull()?.category_id
        if (seriesCat != null) {
            catalogCache.readSeriesList(key, seriesCat, CATALOG_TTL_MS)?.let {
                if (it.isNotEmpty()) seriesList = it
            }
        }
        // For movies the fallback order is the saved id, then the first category whose name
        // contains "destaque" ignoring case, then the first category.
        val vodCat = preferenceManager.getLastVodCategoryId()?.takeIf { id ->
            vodCategories.any { it.category_id == id }
        } ?: vodCategories.find { it.category_name.contains("destaque", ignoreCase = true) }
            ?.category_id
            ?: vodCategories.firstOrNull()?.category_id
        if (vodCat != null) {
            catalogCache.readVodStreams(key, vodCat, CATALOG_TTL_MS)?.let {
                if (it.isNotEmpty()) vodStreams = it
            }
        }
    }

    /** Categoria de filmes com o id salvo, ou null se não houver. */
    fun preferredVodCategory(): Category? {
        // Returns null both when nothing is saved and when the saved id is not in the current
        // vodCategories, for example before any categories have loaded.
        val stored = preferenceManager.getLastVodCategoryId() ?: return null
        return vodCategories.find { it.category_id == stored }
    }

    /** Categoria de séries com o id salvo, ou null se não houver. */
    fun preferredSeriesCategory(): Category? {
        val stored = preferenceManager.getLastSeriesCategoryId() ?: return null
        return seriesCategories.find { it.category_id == stored }
    }

    fun lastLiveCategoryIdOrNull(): String? = preferenceManager.getLastLiveCategoryId()

    /**
     * loadFavoriteLiveStreams calls this before replacing the channel list.
     */
    fun clearLiveEpgPanel() {
        selectedLiveStream = null
        epgListings = emptyList()
        isEpgLoading = false
    }

    private fun loadPanelUiFromPrefs() {
        panelLogoHome = preferenceManager.getPanelLogoHome()
        panelWallpaperHome = preferenceManager.getPanelWallpaperHome()
        homeWebviewUrl = preferenceManager.getPanelHomeWebviewUrl()
    }

    /**
     * Called only from init. With nothing fresh it waits 750 ms, logs in, then makes three
     * category requests, each preceded by API_STAGGER_MS, so at least 750 + 3 × 1950 = 6,600 ms
     * plus request time pass before isLoading clears. An exception stops the remaining steps and
     * keeps whatever was already assigned.
     */
    private fun loadData() {
        viewModelScope.launch {
            loadDataMutex.withLock {
                isLoading = true
                try {
                        val tUser = 400L

                        delay(750L)

                        // Restore the cached account info while the player API snapshot is still fresh
                        if (preferenceManager.peekXtreamPlayerApiFresh(XTREAM_LOGIN_MIN_INTERVAL_MS) &&
                            userInfo?.auth != 1
                        ) {
                            preferenceManager.readCachedXtreamUserInfo()?.let { userInfo = it }
                        }
                        // Logs in again when the snapshot is stale or userInfo is still not
                        // authenticated. A login with auth == 1 saves a new snapshot and any other
                        // result clears it, so the next start cannot reuse a rejected account.
                        // Reusing the snapshot costs a fixed 400 ms wait instead.
                        if (!preferenceManager.peekXtreamPlayerApiFresh(XTREAM_LOGIN_MIN_INTERVAL_MS) ||
                            userInfo?.auth != 1
                        ) {
                            val resp = service.login(username, password)
                            userInfo = resp.userInfo
                            if (resp.userInfo?.auth == 1) {
                                preferenceManager.saveXtreamPlayerApiSnapshot(resp.userInfo)
                            } else {
                                preferenceManager.clearXtreamPlayerApiSnapshot()
                            }
                        } else {
                            delay(tUser)
                        }
                        // When categories were restored from disk and the login live bootstrap
                        // mark is still fresh, the live category request is skipped and the mark
                        // is cleared, so the next run fetches live categories again.
                        val liveBootstrapFresh =
                            liveCategories.isNotEmpty() && preferenceManager.peekLoginLiveBootstrapFresh()
                        if (liveBootstrapFresh) {
                            preferenceManager.clearLoginLiveBootstrapMark()
                        } else {
                            delay(API_STAGGER_MS)
                            val live = service.getLiveCategories(username, password)
                            liveCategories = live
                            catalogCache.writeLiveCategories(accountKey(), live)
                        }
                        // Movie and series categories are requested on every run that gets this
                        // far, and each result replaces both state and the disk cache entry, even
                        // when empty.
                        delay(API_STAGGER_MS)
                        val vod = service.getVodCategories(username, password)
                        vodCategories = vod
                        catalogCache.writeVodCategories(accountKey(), vod)
                        delay(API_STAGGER_MS)
                        val series = service.getSeriesCategories(username, password)
                        seriesCategories = series
                        catalogCache.writeSeriesCategories(accountKey(), series)
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    isLoading = false
                }
            }
        }
    }

    /**
     * A null id or a blank account key does nothing. The id is saved as the last live category
     * before loading, even if the request later fails. A non-empty cached list ends the call with
     * no request; otherwise the list is fetched after the stagger pause, shown and cached. On
     * failure the list already shown stays.
     */
    fun loadLiveStreams(categoryId: String?) {
        viewModelScope.launch {
            liveStreamsMutex.withLock {
                if (categoryId == null) return@withLock
                val account = accountKey()
                if (account.isBlank()) return@withLock

                preferenceManager.setLastLiveCategoryId(categoryId)
                // CATALOG_TTL_MS (8 hours) is the oldest cached list accepted for this account and
                // category.
                val cached = catalogCache.readLiveStreams(account, categoryId, CATALOG_TTL_MS)
                if (cached != null && cached.isNotEmpty()) {
                    liveStreams = cached
                    return@withLock
                }

                try {
                    delay(API_STAGGER_MS)
                    val list = service.getLiveStreams(username, password, categoryId = categoryId)
                    liveStreams = list
                    catalogCache.writeLiveStreams(account, categoryId, list)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun loadFavoriteLiveStreams() {
        viewModelScope.launch {
            liveStreamsMutex.withLock {
                // The whole try expression is assigned to liveStreams, so a failure outside the
                // guarded inner calls replaces the list with an empty one.
                liveStreams = try {
                    clearLiveEpgPanel()
                    val favs = preferenceManager.getLiveFavoriteIds()
                    liveFavoriteIds = favs
                    delay(900)
                    // A failed all-streams request counts as an empty list, which leads to the
                    // per-category scan whenever favorites exist.
                    val fromAll = try {
                        service.getLiveStreamsAll(username, password)
                    } catch (_: Exception) {
                        emptyList()
                    }
                    val byId = fromAll.filter { it.stream_id in favs }
                    // With favs {5, 9} and an all-streams list that holds channel 9, only channel
                    // 9 is returned and no scan runs. With no favorites saved, the filter result
                    // is empty and the scan is skipped.
                    if (byId.isNotEmpty() || favs.isEmpty()) {
                        byId
                    } else {
                        // Si la lista completa no trae favoritos, se recorren las categorías una a una
                        val merged = mutableListOf<LiveStream>()
                        val acc = accountKey()
                        // Walks liveCategories in order and stops if the coroutine is cancelled. A
                        // failing category is skipped, and each fetched category is also written
                        // to the disk cache when the account key is not blank.
                        for (cat in liveCategories) {
                            if (!isActive) break
                            delay(FAVORITES_CATEGORY_DELAY_MS)
                            try {
                                val part = service.getLiveStreams(username, password, categoryId = cat.category_id)
                                merged.addAll(part)
                                if (acc.isNotBlank()) {
                                    catalogCache.writeLiveStreams(acc, cat.category_id, part)
                                }
                            } catch (_: Exception) {
                            }
                        }
                        // A channel listed in several categories is kept once, at its first
                        // occurrence, before filtering to favorite ids.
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
        // The preference manager toggles the id and its returned set replaces the state value.
        liveFavoriteIds = preferenceManager.toggleLiveFavoriteStreamId(stream.stream_id)
    }

    /**
     * Returns "—" when no EPG has loaded for the channel or its first title was blank.
     */
    fun nowPlayingSubtitle(streamId: Int): String =
        nowPlayingByStreamId[streamId] ?: "—"

    /**
     * Same flow as loadLiveStreams for movies. It saves the category id, shows a non-empty cached
     * list, and otherwise fetches after the stagger pause and caches the result. A null id does
     * nothing.
     */
    fun loadVodStreams(categoryId: String?) {
        viewModelScope.launch {
            vodStreamsMutex.withLock {
                categoryId?.let { catId ->
                    val ak = accountKey()
                    if (ak.isBlank()) return@withLock
                    preferenceManager.setLastVodCategoryId(catId)
                    // Cache entries are valid for 8 hours
                    val cached = catalogCache.readVodStreams(ak, catId, CATALOG_TTL_MS)
                    if (cached.isNullOrEmpty()) {
                        try {
                            // Short pause before calling the API
                            delay(API_STAGGER_MS)
                            val streams = service.getVodStreams(username, password, categoryId = catId)
                            vodStreams = streams
                            catalogCache.writeVodStreams(ak, catId, streams)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        vodStreams = cached
                    }
                }
            }
        }
    }

    /**
     * Series version of the same cache-first flow, saving the last series category and writing
     * fetched lists back to the disk cache.
     */
    fun loadSeries(categoryId: String?) {
        viewModelScope.launch {
            seriesListMutex.withLock {
                categoryId?.let { catId ->
                    val ak = accountKey()
                    if (ak.isBlank()) return@withLock
                    preferenceManager.setLastSeriesCategoryId(catId)
                    // Cache entries are valid for 8 hours
                    val cached = catalogCache.readSeriesList(ak, catId, CATALOG_TTL_MS)
                    if (cached.isNullOrEmpty()) {
                        try {
                            // Short pause before calling the API
                            delay(API_STAGGER_MS)
                            val data = service.getSeries(username, password, categoryId = catId)
                            seriesList = data
                            catalogCache.writeSeriesList(ak, catId, data)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        seriesList = cached
                    }
                }
            }
        }
    }

    fun selectLiveChannel(stream: LiveStream) {
        // The selection shows at once; its EPG arrives later through loadShortEpg.
        selectedLiveStream = stream
        loadShortEpg(stream.stream_id)
    }

    /**
     * Sets isEpgLoading, waits 450 ms, then fetches the channel's short EPG. Titles and
     * descriptions pass through decodeEpgText before being stored, and a missing listing array
     * becomes an empty list.
     */
    fun loadShortEpg(streamId: Int) {
        viewModelScope.launch {
            isEpgLoading = true
            try {
                delay(450)
                val wrap = service.getShortEpg(username = username, password = password, streamId = streamId)
                val list = (wrap.epgListings ?: emptyList()).map { listing ->
                    listing.copy(
                        title = decodeEpgText(listing.title),
                        description = listing.description?.let { decodeEpgText(it) }
                    )
                }

                epgListings = list

                // O primeiro programa da lista vira o "agora passando" do canal
                val first = epgListings.firstOrNull()?.title?.trim()
                if (!first.isNullOrEmpty()) {
                    // Adding a pair builds a new map, so the state assignment is seen; a blank
                    // first title leaves any older entry for this channel in place.
                    nowPlayingByStreamId = nowPlayingByStreamId + (streamId to first)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // On failure the panel shows no listings rather than those of an earlier channel.
                epgListings = emptyList()
            } finally {
                isEpgLoading = false
            }
        }
    }

    // -------------------- FILMES --------------------

    fun openMovieDetail(movie: Movie) {
        // Selection and empty detail fields are set before the job starts, so the previous movie's
        // info is cleared at once.
        selectedMovie = movie
        movieVodInfo = null
        movieSynopsis = ""

        // Cancelling first keeps a slow response for an earlier movie from writing into the new
        // selection.
        movieDetailJob?.cancel()
        movieDetailJob = viewModelScope.launch {
            isMovieDetailLoading = true
            try {
                // 1) Tenta VOD no Xtream
                val info = service.getVodInfo(username, password, stream_id = movie.stream_id)
                movieVodInfo = info

                val serverPlot = info.info?.plot ?: ""

                // 2) Sempre consulta o TMDB
                val tmdbPlot = fetchTmdbMovieOverview(movie.name)

                // prioridade: TMDB > servidor > texto padrão
                movieSynopsis = when {
                    // A non-blank TMDB overview wins; a blank one falls back to the server plot,
                    // and with both blank the fixed fallback text is shown.
                    tmdbPlot.isNotBlank() -> tmdbPlot
                    serverPlot.isNotBlank() -> serverPlot
                    else -> "Sinopse indisponível."
                }

            } catch (e: Exception) {
                // A failed VOD info request leaves movieVodInfo null, while the synopsis can still
                // come from TMDB.
                e.printStackTrace()

                // se Xtream falhou, tenta TMDB mesmo assim
                val tmdbPlot = fetchTmdbMovieOverview(movie.name)
                movieSynopsis = tmdbPlot.ifBlank { "Sinopse indisponível." }

            } finally {
                isMovieDetailLoading = false
            }
        }
    }

    /**
     * Clearing does not reset isMovieDetailLoading; the cancelled job's finally block does that.
     */
    fun clearMovieDetail() {
        movieDetailJob?.cancel()
        selectedMovie = null
        movieVodInfo = null
        movieSynopsis = ""
    }

    fun openSeriesDetail(series: Series) {
        // Shows the series' own plot straight away, so the synopsis is filled while the detail
        // request runs.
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
                // A job cancelled during this 600 ms wait stops before any request is sent.
                delay(600)
                val detail = service.getSeriesInfo(
                    user = username,
                    pass = password,
                    seriesId = series.series_id
                )

                seriesDetail = detail

                val seasons = detail.seasons ?: emptyList()

                // Picks the lowest season number: seasons listed 3, 1, 2 select season 1, and no
                // seasons gives null.
                selectedSeason = seasons.sortedBy { it.season_number }.firstOrNull()

                val tmdbOverview = fetchTmdbTvOverview(series.name)
                // Priority is the TMDB overview, then the series' own plot, then the fixed
                // fallback text.
                seriesSynopsis = if (tmdbOverview.isNotBlank()) tmdbOverview
                else if (!series.plot.isNullOrBlank()) series.plot
                else "Sinopse indisponível."


            } catch (e: Exception) {
                e.printStackTrace()
                val tmdbFallback = fetchTmdbTvOverview(series.name)
                // On failure the same priority applies, with the TMDB lookup run here.
                seriesSynopsis = tmdbFallback.ifBlank { series.plot ?: "Sinopse indisponível." }
            } finally {
                isSeriesDetailLoading = false
            }
        }
    }

    fun clearSeriesDetail() {
        // As with clearMovieDetail, isSeriesDetailLoading is reset by the cancelled job's finally
        // block, not here.
        seriesDetailJob?.cancel()
        selectedSeries = null
        seriesDetail = null
        selectedSeason = null
        seriesSynopsis = ""
    }

    /**
     * Fetches series info without touching any state or seriesDetailJob; any failure comes back as
     * null.
     */
    suspend fun getSeriesDetail(seriesId: Int): SeriesDetail? {
        return try {
            service.getSeriesInfo(
                user = username,
                pass = password,
                seriesId = seriesId
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Does nothing without stored credentials. Otherwise it cancels an earlier run, clears the
     * hint and, after 350 ms, tries the actions in list order until one yields entries.
     */
    fun loadPlaybackHistory() {
        if (username.isBlank() || password.isBlank()) return
        playbackJob?.cancel()
        playbackJob = viewModelScope.launch {
            isPlaybackLoading = true
            playbackEmptyHint = null
            try {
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
                    if (!isActive) return@launch
                    try {
                        // use closes the response body after reading it as text, before the body
                        // is parsed.
                        val body = service.getPlayerActionRaw(
                            user = username,
                            pass = password,
                            action = action
                        ).use { it.string() }
                        // A blank body or a failed request moves on to the next action.
                        if (body.isBlank()) continue
                        // The first action whose body splits into any live or vod entries wins;
                        // return@launch still runs the finally block that clears
                        // isPlaybackLoading.
                        val (live, vod) = PlaybackHistoryParser.splitLiveAndVod(body)
                        if (live.isNotEmpty() || vod.isNotEmpty()) {
                            playbackLiveEntries = live
                            playbackVodEntries = vod
                            playbackEmptyHint = null
                            return@launch
                        }
                    } catch (_: Exception) {
                    }
                }

                // Reached after every action was blank, failed or parsed to nothing; older entries
                // are cleared and the hint is shown.
                playbackLiveEntries = emptyList()
                playbackVodEntries = emptyList()
                playbackEmptyHint =
                    "Sem registos de playback devolvidos pelo servidor para esta conta."
            } finally {
                isPlaybackLoading = false
            }
        }
    }

    /**
     * Adds "/" to the base URL if missing, then joins type path, user, password and id. Type
     * "movie", id 42, extension "mp4" gives base + "movie/user/pass/42.mp4"; "live" always ends in
     * ".ts" whatever the extension, and an unknown type gives "".
     */
    fun getStreamUrl(streamId: Int, extension: String = "m3u8", type: String = "live"): String {
        var baseUrl = preferenceManager.getUrl()
        if (!baseUrl.endsWith("/")) baseUrl += "/"
        return when (type) {
            "live" -> "${baseUrl}live/$username/$password/$streamId.ts"
            "movie" -> "${baseUrl}movie/$username/$password/$streamId.$extension"
            "series" -> "${baseUrl}series/$username/$password/$streamId.$extension"
            else -> ""
        }
    }

    /**
     * Splits a trailing year off the title, searches movies, then fetches details for the chosen
     * hit. An error, no hit or a hit without an id returns "", which callers treat as no overview.
     */
    private suspend fun fetchTmdbMovieOverview(rawTitle: String): String {
        val (query, year) = parseTitleYear(rawTitle)
        return try {
            val search = tmdb.searchMovie(tmdbKey, query)
            val hits = search.results ?: emptyList()
            // Prefer the hit whose release year matches the year in the title
            val hit = if (year != null) {
                // Compares the first four characters of release_date, e.g. "1999-03-31" gives
                // 1999; if no hit matches, the first hit is used.
                hits.firstOrNull { it.release_date?.take(4)?.toIntOrNull() == year } ?: hits.firstOrNull()
            } else {
                hits.firstOrNull()
            } ?: return ""
            tmdb.movieDetails(hit.id ?: return "", tmdbKey).overview.orEmpty()
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * TV counterpart of the movie lookup, matching the year against first_air_date.
     */
    private suspend fun fetchTmdbTvOverview(rawTitle: String): String {
        val (query, year) = parseTitleYear(rawTitle)
        return try {
            val search = tmdb.searchTv(tmdbKey, query)
            val hits = search.results ?: emptyList()
            // Prefer the hit whose first air year matches the year in the title
            val hit = if (year != null) {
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
        // A lazy title, at least one space or dash character, then four digits at the end: "Matrix
        // - 1999" gives ("Matrix", 1999), while "Matrix (1999)" and "1999" do not match and come
        // back with a null year.
        val m = Regex("^(.+?)[\\s\\-–—]+(\\d{4})\\s*$").find(trimmed)
        return if (m != null) {
            // Trims leftover spaces and dashes from the title; the year group holds four digits,
            // so toIntOrNull succeeds whenever the regex matched.
            m.groupValues[1].trim(' ', '-', '–', '—') to m.groupValues[2].toIntOrNull()
        } else {
            trimmed to null
        }
    }

    fun updateDeviceType(value: String) {
        // Any value other than "mobile" in any case is stored as "tv"; the preference is written
        // before the state.
        val v = if (value.equals("mobile", ignoreCase = true)) "mobile" else "tv"
        preferenceManager.setDeviceType(v)
        deviceType = v
    }

    fun updateHideSidebar(value: Boolean) {
        preferenceManager.setHideSidebar(value)
        hideSidebar = value
    }

    fun updateLaunchOnBoot(value: Boolean) {
        preferenceManager.setLaunchOnBoot(value)
        launchOnBoot = value
    }

    fun updateAppLanguage(value: String) {
        // "EN" becomes "en"; every other value, including an empty one, becomes "pt".
        val v = if (value.equals("en", ignoreCase = true)) "en" else "pt"
        preferenceManager.setAppLanguage(v)
        appLanguage = v
    }

    fun updatePreferredPlayer(value: String) {
        // Only "native" in any case selects the native player; everything else is stored as "exo".
        val v = if (value.equals("native", ignoreCase = true)) "native" else "exo"
        preferenceManager.setPreferredPlayer(v)
        preferredPlayer = v
    }

    fun setParentalPasswordOverride(value: String) {
        // Stored trimmed; no state field mirrors this value.
        preferenceManager.setParentalPasswordOverride(value.trim())
    }
}
