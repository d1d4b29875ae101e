package com.belbenix.p2pvip.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belbenix.p2pvip.R
import com.belbenix.p2pvip.data.PlaybackMediaKind
import com.belbenix.p2pvip.data.PlaybackServerEntry

@Composable
fun PlaybackTabContent(viewModel: MainViewModel, onPlayUrl: (String, String) -> Unit) {
    val play: (PlaybackServerEntry) -> Unit = { e ->
        val type = when (e.kind) {
            PlaybackMediaKind.LIVE -> "live"
            PlaybackMediaKind.VOD -> "movie"
            PlaybackMediaKind.SERIES_EPISODE -> "series"
        }
        onPlayUrl(viewModel.getStreamUrl(e.streamId, e.containerExtension ?: "mp4", type), e.title)
    }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text(stringResource(R.string.live_history), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        if (viewModel.isPlaybackLoading) {
            CircularProgressIndicator(color = Color(0xFF00ADEF), modifier = Modifier.padding(8.dp).size(28.dp))
        }
        viewModel.playbackEmptyHint?.let { Text(it, color = Color(0xFF8A96A8), modifier = Modifier.padding(vertical = 8.dp)) }
        Row(Modifier.fillMaxSize().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            EntryList(stringResource(R.string.live_history_live), viewModel.playbackLiveEntries, Modifier.weight(1f), play)
            EntryList(stringResource(R.string.live_history_vod), viewModel.playbackVodEntries, Modifier.weight(1f), play)
        }
    }
}

@Composable
private fun EntryList(label: String, entries: List<PlaybackServerEntry>, modifier: Modifier, onClick: (PlaybackServerEntry) -> Unit) {
    Column(modifier.fillMaxHeight()) {
        Text(label, color = Color(0xFF00ADEF), fontSize = 15.sp, fontWeight = FontWeight.Bold)
        LazyColumn {
            items(entries) { e ->
                Column(Modifier.fillMaxWidth().padding(vertical = 2.dp).tvDpadClickable { onClick(e) }.padding(8.dp)) {
                    Text(e.title, color = Color.White, fontSize = 14.sp)
                    e.subtitle?.let { Text(it, color = Color(0xFF8A96A8), fontSize = 12.sp) }
                }
            }
        }
    }
}
