/*
 * Live TV tab laid out as three columns: a category or favorites picker, the stream list, and an
 * EPG panel for the selected stream. Selection and loading live in MainViewModel; this code only
 * reads its lists and reports choices through onCategorySelected and onStreamSelected. The EPG
 * panel reduces the view model's listings to a current and a next programme with liveEpgUi, using
 * the clock at each composition.
 */
package com.belbenix.p2pvip.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.belbenix.p2pvip.R
import com.belbenix.p2pvip.data.Category
import com.belbenix.p2pvip.data.EpgListing
import com.belbenix.p2pvip.data.LiveStream

/**
 * Shared palette: Accent marks selection and the now/next labels, Grey marks secondary text, and
 * Panel fills the chip, row and EPG backgrounds.
 */
private val Accent = Color(0xFF00ADEF)
private val Grey = Color(0xFF8A96A8)
private val Panel = Color(0xFF0D1624)

/** Current = the listing whose start/stop contain [nowSec], else the first; next = the one after it. */
private fun liveEpgUi(listings: List<EpgListing>, nowSec: Long): LiveEpgUi {
    // Finds the listing whose half-open range [start, stop) contains nowSec; listings with missing
    // or non-numeric timestamps never match.
    val hit = listings.indexOfFirst { l ->
        val s = l.startTimestamp?.toLongOrNull()
        val e = l.stopTimestamp?.toLongOrNull()
        s != null && e != null && nowSec >= s && nowSec < e
    }
    // With no match, the first listing stands in as current, so an out-of-date guide still shows
    // something; an empty list gives a null current and a null next.
    val i = if (hit >= 0) hit else 0
    val cur = listings.getOrNull(i)
    val s = cur?.startTimestamp?.toLongOrNull()
    val e = cur?.stopTimestamp?.toLongOrNull()
    // Fraction of the current slot already elapsed, clamped to 0..1: start 1000, stop 2000 and now
    // 1500 give 0.5. The e > s test avoids dividing by zero, and the clamp pins a fallback listing
    // that lies wholly before or after now to 1 or 0.
    val progress = if (s != null && e != null && e > s) ((nowSec - s).toFloat() / (e - s)).coerceIn(0f, 1f) else 0f
    // Next is simply the following index, so it is the next programme only when the listings are
    // in time order.
    return LiveEpgUi(cur, listings.getOrNull(i + 1), progress)
}

@Composable
fun ChannelsTabContent(
    viewModel: MainViewModel,
    selectedCategory: Category?,
    onCategorySelected: (Category) -> Unit,
    onStreamSelected: (LiveStream) -> Unit,
    onOpenPlaybackHistory: () -> Unit,
) {
    // Plain remember, so the mode resets to Categories whenever this tab leaves composition.
    var mode by remember { mutableStateOf(LiveNavMode.Categories) }
    Row(Modifier.fillMaxSize().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(Modifier.width(210.dp).fillMaxHeight()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Returning to categories re-sends the current category, or the first one when
                // none is selected, through onCategorySelected.
                ModeChip(stringResource(R.string.live_categories), mode == LiveNavMode.Categories) {
                    mode = LiveNavMode.Categories
                    (selectedCategory ?: viewModel.liveCategories.firstOrNull())?.let(onCategorySelected)
                }
                ModeChip(stringResource(R.string.live_favorites), mode == LiveNavMode.Favorites) {
                    mode = LiveNavMode.Favorites
                    // Favorites mode hides the category list and asks the view model to load the
                    // favorite streams.
                    viewModel.loadFavoriteLiveStreams()
                }
                // History opens through the caller's callback in either mode.
                TvIconButton(onClick = onOpenPlaybackHistory) {
                    Icon(Icons.Default.History, stringResource(R.string.live_history), tint = Color.White)
                }
            }
            if (mode == LiveNavMode.Categories) {
                LazyColumn(Modifier.fillMaxSize()) {
                    items(viewModel.liveCategories) { cat ->
                        val selected = cat.category_id == selectedCategory?.category_id
                        // Modifier order keeps the outer 2.dp padding outside the highlight, while
                        // the highlight covers the inner text padding.
                        Text(
                            cat.category_name,
                            color = Color.White,
                            fontSize = 14.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 2.dp)
                                .tvDpadClickable { onCategorySelected(cat) }
                                .background(if (selected) Accent else Color.Transparent)
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                        )
                    }
                }
            }
        }
        LazyColumn(Modifier.weight(1f).fillMaxHeight()) {
            // Keyed by stream_id so each row keeps its state across list changes; duplicate ids in
            // liveStreams would make the LazyColumn throw.
            items(viewModel.liveStreams, key = { it.stream_id }) { stream ->
                val fav = stream.stream_id in viewModel.liveFavoriteIds
                // The selected stream's row gets the Panel background.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 2.dp)
                        .tvDpadClickable { onStreamSelected(stream) }
                        .background(if (stream.stream_id == viewModel.selectedLiveStream?.stream_id) Panel else Color.Transparent)
                        .padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AsyncImage(model = stream.stream_icon, contentDescription = null, modifier = Modifier.size(40.dp))
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(stream.name, color = Color.White, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The second line holds the view model's now-playing text for this
                        // channel.
                        Text(viewModel.nowPlayingSubtitle(stream.stream_id), color = Grey, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // The star's icon, label and tint follow liveFavoriteIds, which is read again
                    // on each recomposition.
                    TvIconButton(onClick = { viewModel.toggleLiveChannelFavorite(stream) }) {
                        Icon(
                            if (fav) Icons.Filled.Star else Icons.Outlined.StarBorder,
                            stringResource(if (fav) R.string.live_favorite_remove else R.string.live_favorite_add),
                            tint = if (fav) Accent else Grey,
                        )
                    }
                }
            }
        }
        // The EPG column appears only while a stream is selected.
        viewModel.selectedLiveStream?.let { EpgPanel(viewModel, it) }
    }
}

/**
 * Chip for the two list modes; the selected chip is bold on the Accent background.
 */
@Composable
private fun ModeChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label,
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        modifier = Modifier
            .padding(end = 6.dp)
            .tvDpadClickable(onClick = onClick)
            .background(if (selected) Accent else Panel)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    )
}

@Composable
private fun EpgPanel(viewModel: MainViewModel, stream: LiveStream) {
    Column(Modifier.width(260.dp).fillMaxHeight().background(Panel).padding(12.dp)) {
        Text(stream.name, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp)
        Spacer(Modifier.height(8.dp))
        // Timestamps are parsed as seconds, so the milliseconds are divided by 1000. The bar only
        // moves when this recomposes, not on a timer.
        val epg = liveEpgUi(viewModel.epgListings, System.currentTimeMillis() / 1000L)
        val cur = epg.current
        when {
            // Loading takes priority, so listings left in the view model stay hidden while a fetch
            // runs.
            viewModel.isEpgLoading -> {
                CircularProgressIndicator(color = Accent, modifier = Modifier.size(24.dp))
                Text(stringResource(R.string.live_epg_loading), color = Grey, fontSize = 12.sp)
            }
            // Reached only when the listings are empty.
            cur == null -> Text(stringResource(R.string.live_epg_none), color = Grey, fontSize = 13.sp)
            else -> {
                // Day and start labels come from formatters in MainViewModel's companion.
                Text(MainViewModel.epgDayLabel(cur), color = Grey, fontSize = 12.sp)
                Text("${stringResource(R.string.live_now)} · ${MainViewModel.epgStartLabel(cur)}", color = Accent, fontSize = 12.sp)
                Text(cur.title.orEmpty(), color = Color.White, fontSize = 15.sp)
                LinearProgressIndicator(
                    progress = { epg.progress },
                    color = Accent,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                )
                // Descriptions are capped at six lines for the current programme and three for the
                // next.
                Text(cur.description.orEmpty(), color = Grey, fontSize = 12.sp, maxLines = 6, overflow = TextOverflow.Ellipsis)
                // The next block is skipped when the current listing is the last one.
                epg.next?.let { next ->
                    Spacer(Modifier.height(10.dp))
                    Text("${stringResource(R.string.live_next)} · ${MainViewModel.epgStartLabel(next)}", color = Accent, fontSize = 12.sp)
                    Text(next.title.orEmpty(), color = Color.White, fontSize = 14.sp)
                    Text(next.description.orEmpty(), color = Grey, fontSize = 12.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
