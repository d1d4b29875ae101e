/*
 * Builds the main screen of a TV-style streaming client. It lays out an optional wallpaper, a left
 * icon sidebar, an optional user and expiry bar, and a content area that switches on the view
 * model's uiMainTab string. MainScreen keeps the chosen live, VOD and series categories and the
 * VOD top section as remembered local state. LaunchedEffects seed that state once the view model's
 * category lists arrive, and callbacks call the view model's load functions whenever a selection
 * changes. Playback leaves the screen through onPlayStream, which gets a URL from getStreamUrl, a
 * title, a live flag and a stream id. The sidebar, the when branches and the visibility flags all
 * compare the same tab strings, so "home", "live", "vods", "playback" and "settings" must stay
 * identical everywhere.
 */
package com.belbenix.p2pvip.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.belbenix.p2pvip.data.Category

/**
 * Bg is the opaque backdrop used when no wallpaper is set, and Accent fills the selected sidebar
 * icon.
 */
private val Bg = Color(0xFF050A12)
private val Accent = Color(0xFF00ADEF)

/**
 * Returns the first category in list order whose name contains any token, ignoring case. With
 * tokens ["ação", "terror"] and categories "Filmes Terror" then "Ação 4K", the result is "Filmes
 * Terror", because category order decides and token order does not.
 */
private fun findCategoryByTokens(categories: List<Category>, tokens: List<String>): Category? {
    // An empty token list would also yield null through any(), so this only skips the scan.
    if (tokens.isEmpty()) return null
    return categories.firstOrNull { c -> tokens.any { t -> c.category_name.contains(t, ignoreCase = true) } }
}

/**
 * onPlayStream receives the URL, the title, whether the stream is live, and the live stream id.
 * Every non-live caller here passes false and 0.
 */
@Composable
fun MainScreen(
    viewModel: MainViewModel,
    onLogout: () -> Unit,
    onPlayStream: (String, String, Boolean, Int) -> Unit,
    /** Repassado à aba de configurações quando o idioma é alterado. */
    onLanguageChanged: () -> Unit = {}
) {
    // These selections are remembered but not saved, so they reset when MainScreen leaves
    // composition. Null means "not chosen yet", and the seeding effects below act only while the
    // value is still null, so a user's choice is never overwritten by a later list update.
    var vodCategory by remember { mutableStateOf<Category?>(null) }
    var seriesCategory by remember { mutableStateOf<Category?>(null) }
    var vodTopSection by remember { mutableStateOf(VodTopSection.Destaques) }
    var liveCategory by remember { mutableStateOf<Category?>(null) }

    // Runs again whenever the vodCategories value changes, but it seeds only the first time a
    // non-empty list is seen.
    LaunchedEffect(viewModel.vodCategories) {
        if (vodCategory == null && viewModel.vodCategories.isNotEmpty()) {
            // Categoria padrão: a que contém "destaque" no nome; senão a primeira da lista.
            val featured = viewModel.vodCategories.find { cat ->
                cat.category_name.contains("destaque", ignoreCase = true)
            } ?: viewModel.vodCategories.first()
            // A category returned by preferredVodCategory wins. Otherwise the "destaque" match is
            // used, or the first category when nothing matches. Setting vodCategory here changes
            // the key of the next effect, and that effect then loads its streams.
            vodCategory = viewModel.preferredVodCategory() ?: featured
        }
    }

    // Loads VOD streams whenever the tab becomes "vods" or the selected category id changes.
    // Because of this, seeding at 73 needs no explicit load, and nothing is fetched while another
    // tab is active.
    LaunchedEffect(viewModel.uiMainTab, vodCategory?.category_id) {
        if (viewModel.uiMainTab == "vods" && vodCategory != null && viewModel.vodCategories.isNotEmpty()) {
            // The null check just above guarantees vodCategory is non-null at this point.
            viewModel.loadVodStreams(vodCategory!!.category_id)
        }
    }

    // Only picks the series category and does not load anything. Series are fetched when the
    // Series section is opened, when a category is chosen, or from a home rail.
    LaunchedEffect(viewModel.seriesCategories) {
        if (seriesCategory == null && viewModel.seriesCategories.isNotEmpty()) {
            seriesCategory = viewModel.preferredSeriesCategory() ?: viewModel.seriesCategories.first()
        }
    }

    // Unlike VOD and series, live streams are loaded right away. The last used live category is
    // restored when its id is still in the list, and the first category is used otherwise.
    LaunchedEffect(viewModel.liveCategories) {
        if (liveCategory == null && viewModel.liveCategories.isNotEmpty()) {
            val c = viewModel.liveCategories.find { it.category_id == viewModel.lastLiveCategoryIdOrNull() }
                ?: viewModel.liveCategories.first()
            liveCategory = c
            viewModel.loadLiveStreams(c.category_id)
        }
    }

    // Playback history is reloaded on every switch to the "playback" tab, so it reflects plays
    // made since the last visit.
    LaunchedEffect(viewModel.uiMainTab) {
        if (viewModel.uiMainTab == "playback") viewModel.loadPlaybackHistory()
    }

    /** Esconde a barra lateral quando: detalhe em VODs (filme/série) ou o viewModel pede para ocultá-la. */
    val hideSidebar = (viewModel.uiMainTab == "vods" &&
        (viewModel.selectedMovie != null || viewModel.selectedSeries != null)) ||
        viewModel.hideSidebar
    /** Barra de usuário/vencimento: não aparece em Ao vivo, VODs e Reprodução. */
    val showTopBar = viewModel.uiMainTab != "live" &&
        viewModel.uiMainTab != "vods" &&
        viewModel.uiMainTab != "playback"
    
    // The wallpaper is drawn first. The inner Box then covers it with a mostly opaque dark tint so
    // text stays readable, or paints the solid Bg when no wallpaper URL is set.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        if (viewModel.panelWallpaperHome.isNotBlank()) {
            AsyncImage(
                model = viewModel.panelWallpaperHome,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(if (viewModel.panelWallpaperHome.isNotBlank()) Color(0xDD050A12) else Bg),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Navigation Sidebar
                if (!hideSidebar) {
                    // Leaving "vods" clears any open movie or series detail, so returning to VODs
                    // shows the grid. Reselecting "vods" keeps an open detail.
                    NavigationSideBar(
                        selectedTab = viewModel.uiMainTab,
                        onTabSelected = {
                            viewModel.uiMainTab = it
                            if (it != "vods") {
                                viewModel.clearMovieDetail()
                                viewModel.clearSeriesDetail()
                            }
                        },
                        footerLogoUrl = viewModel.panelLogoHome
                    )
                }

                // Main Content
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Top Bar (user & expiration)
                    if (showTopBar) {
                        // The top bar shows only on "home" and "settings", as decided by
                        // showTopBar.
                        TopBar(viewModel)
                    }

                    // Active Tab Content
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(
                                start = 0.dp,
                                top = if (showTopBar) 8.dp else 0.dp,
                                end = if (hideSidebar) 0.dp else 12.dp,
                                bottom = if (hideSidebar) 0.dp else 8.dp
                            ),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // A detail panel replaces the tab content only on the "vods" tab. If both
                        // a movie and a series are selected, the movie panel is shown.
                        if (viewModel.selectedMovie != null && viewModel.uiMainTab == "vods") {
                            // A movie without container_extension is requested with "mp4". Movies
                            // always start as non-live with stream id 0.
                            MovieDetailPanel(
                                viewModel = viewModel,
                                onBack = { viewModel.clearMovieDetail() },
                                onPlay = { movie ->
                                    val ext = movie.container_extension ?: "mp4"
                                    val streamUrl = viewModel.getStreamUrl(movie.stream_id, ext, "movie")
                                    onPlayStream(streamUrl, movie.name, false, 0)
                                }
                            )
                        } else if (viewModel.selectedSeries != null && viewModel.uiMainTab == "vods") {
                            // The title falls back to "Série" if selectedSeries became null before
                            // the play callback runs.
                            SeriesDetailPanel(
                                viewModel = viewModel,
                                onBack = { viewModel.clearSeriesDetail() },
                                onPlay = { streamId, ext ->
                                    val streamUrl = viewModel.getStreamUrl(streamId, ext, "series")
                                    onPlayStream(streamUrl, viewModel.selectedSeries?.name ?: "Série", false, 0)
                                }
                            )
                        } else when (viewModel.uiMainTab) {
                            "home" -> HomeTabContent(
                                homeWebviewUrl = viewModel.homeWebviewUrl,
                                onHomeSelectRail = { tokens ->
                                    if (tokens.isEmpty()) return@HomeTabContent
                                    viewModel.clearMovieDetail()
                                    viewModel.clearSeriesDetail()
                                    viewModel.uiMainTab = "vods"
                                    val sHit = findCategoryByTokens(viewModel.seriesCategories, tokens)
                                    val vHit = findCategoryByTokens(viewModel.vodCategories, tokens)
                                    when {
                                        // A series match beats a VOD match for the same tokens.
                                        // Tokens matching both "Séries Ação" and "Filmes Ação"
                                        // therefore open the Series section.
                                        sHit != null -> {
                                            vodTopSection = VodTopSection.Series
                                            seriesCategory = sHit
                                            viewModel.loadSeries(sHit.category_id)
                                        }
                                        // The VOD path sets vodCategory and loads directly. The
                                        // effect at 77 may then also fire for the new id and tab.
                                        vHit != null -> {
                                            vodTopSection = VodTopSection.Filmes
                                            vodCategory = vHit
                                            viewModel.loadVodStreams(vHit.category_id)
                                        }
                                        else -> {
                                            // When neither list matches, the first series category
                                            // is opened. If there are no series categories,
                                            // seriesCategory becomes null and nothing is loaded.
                                            vodTopSection = VodTopSection.Series
                                            seriesCategory = viewModel.seriesCategories.firstOrNull()
                                            seriesCategory?.let { viewModel.loadSeries(it.category_id) }
                                        }
                                    }
                                }
                            )
                            "live" -> ChannelsTabContent(
                                viewModel = viewModel,
                                selectedCategory = liveCategory,
                                onCategorySelected = { cat ->
                                    liveCategory = cat
                                    viewModel.loadLiveStreams(cat.category_id)
                                    viewModel.clearLiveEpgPanel()
                                },
                                onStreamSelected = { stream ->
                                    viewModel.selectLiveChannel(stream)
                                    viewModel.loadShortEpg(stream.stream_id)
                                    onPlayStream(
                                        viewModel.getStreamUrl(stream.stream_id),
                                        stream.name,
                                        true,
                                        stream.stream_id
                                    )
                                },
                                onOpenPlaybackHistory = { viewModel.uiMainTab = "playback" }
                            )
                            "vods" -> VodTabContent(
                                viewModel = viewModel,
                                selectedSection = vodTopSection,
                                onSectionChange = { sec ->
                                    vodTopSection = sec
                                    when (sec) {
                                        // Destaques and Filmes both reset the VOD category to the
                                        // "destaque" match or the first category, so a VOD
                                        // category the user picked earlier is not kept.
                                        // preferredVodCategory is not consulted here.
                                        VodTopSection.Destaques, VodTopSection.Filmes -> {
                                            val cat = viewModel.vodCategories.find {
                                                it.category_name.contains("destaque", ignoreCase = true)
                                            } ?: viewModel.vodCategories.firstOrNull()
                                            vodCategory = cat
                                            cat?.let { viewModel.loadVodStreams(it.category_id) }
                                        }
                                        // The Series section keeps the current series category and
                                        // falls back to the first one only when none is set.
                                        VodTopSection.Series -> {
                                            val c = seriesCategory ?: viewModel.seriesCategories.firstOrNull()
                                            seriesCategory = c
                                            c?.let { viewModel.loadSeries(it.category_id) }
                                        }
                                    }
                                },
                                selectedVodCategory = vodCategory,
                                onVodCategorySelected = {
                                    vodCategory = it
                                    viewModel.loadVodStreams(it.category_id)
                                },
                                selectedSeriesCategory = seriesCategory,
                                onSeriesCategorySelected = {
                                    seriesCategory = it
                                    viewModel.loadSeries(it.category_id)
                                },
                                onMovieClick = { viewModel.openMovieDetail(it) },
                                onSeriesClick = { viewModel.openSeriesDetail(it) }
                            )
                            "settings" -> SettingsTabContent(
                                viewModel = viewModel,
                                onLogout = onLogout,
                                onRequestLocaleRebuild = onLanguageChanged
                            )
                            "playback" -> PlaybackTabContent(
                                viewModel = viewModel,
                                onPlayUrl = { url, title -> onPlayStream(url, title, false, 0) }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a fixed 76 dp column of five tab icons, each reporting its tab string through
 * onTabSelected. A footer at the bottom shows the panel logo, or a text mark when the URL is
 * blank.
 */
@Composable
private fun NavigationSideBar(
    selectedTab: String,
    onTabSelected: (String) -> Unit,
    footerLogoUrl: String = ""
) {
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .width(76.dp)
            .padding(top = 20.dp, bottom = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        NavIcon(Icons.Default.Home, "home", selectedTab == "home") { onTabSelected("home") }
        NavIcon(Icons.Default.Tv, "live", selectedTab == "live") { onTabSelected("live") }
        NavIcon(Icons.Default.Movie, "vods", selectedTab == "vods") { onTabSelected("vods") }
        NavIcon(Icons.Default.History, "playback", selectedTab == "playback") { onTabSelected("playback") }
        NavIcon(Icons.Default.Settings, "settings", selectedTab == "settings") { onTabSelected("settings") }
        // The weighted spacer takes all remaining height and pushes the footer to the bottom edge.
        Spacer(Modifier.weight(1f))
        if (footerLogoUrl.isNotBlank()) {
            AsyncImage(
                model = footerLogoUrl,
                contentDescription = null,
                modifier = Modifier
                    .width(56.dp)
                    .height(44.dp)
                    .padding(bottom = 8.dp),
                contentScale = ContentScale.Fit
            )
        } else {
            Text(
                text = "P2P\nBINSTREAM",
                modifier = Modifier.padding(bottom = 8.dp),
                color = Color.White.copy(alpha = 0.55f),
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 11.sp
            )
        }
    }
}

/**
 * Draws a 48 dp rounded tile whose fill and icon tint show the selection. The tag doubles as the
 * icon's content description, and clicks go through tvDpadClickable using the same 12 dp shape as
 * the clip.
 */
@Composable
private fun NavIcon(
    icon: ImageVector,
    tag: String,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (isSelected) Accent else Color.Transparent)
            .tvDpadClickable(shape = RoundedCornerShape(12.dp), onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = tag,
            modifier = Modifier.size(28.dp),
            tint = if (isSelected) Color.White else Color(0xFFB8C0CC)
        )
    }
}

/**
 * Shows the username and the formatted expiration date from viewModel.userInfo, centered side by
 * side.
 */
@Composable
private fun TopBar(viewModel: MainViewModel) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // User info
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Default.Person,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = Color.White
            )
            Spacer(Modifier.width(8.dp))
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = "USUÁRIO",
                    color = Color(0xFF8A96A8),
                    fontSize = 10.sp
                )
                // Shows "---" while userInfo or its username is null.
                val username = viewModel.userInfo?.username ?: "---"
                Text(
                    text = username,
                    color = Color.White,
                    fontSize = 14.sp
                )
            }
        }

        // Fixed gap separating the user block from the expiration block.
        Spacer(Modifier.width(32.dp))

        // Expiration
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Default.CalendarToday,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = Color.White
            )
            Spacer(Modifier.width(8.dp))
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    "VENCIMENTO",
                    color = Color(0xFF8A96A8),
                    fontSize = 10.sp
                )
                Text(
                    text = MainViewModel.formatExpDate(viewModel.userInfo?.exp_date),
                    color = Color.White,
                    fontSize = 14.sp
                )
            }
        }
    }
}
