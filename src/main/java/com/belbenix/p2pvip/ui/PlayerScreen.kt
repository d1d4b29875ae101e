package com.belbenix.p2pvip.ui

import android.net.Uri
import android.view.SurfaceView
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import com.belbenix.p2pvip.R
import kotlinx.coroutines.delay

/**
 * kb/s shown by the player: the format's own bitrate when known, else the measured throughput,
 * else the bandwidth meter's estimate (bits/s).
 */
fun formatBitrateKbps(videoFormatBitrate: Int, bitrateEstimate: Long, throughputKbps: Long): Long = when {
    videoFormatBitrate != Format.NO_VALUE && videoFormatBitrate > 0 -> videoFormatBitrate / 1000L
    throughputKbps > 0L -> throughputKbps
    else -> bitrateEstimate / 1000L
}

@Composable
fun PlayerScreen(url: String, title: String, isLive: Boolean, preferredPlayer: String, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (preferredPlayer == "native") {
            AndroidView(
                factory = { ctx -> VideoView(ctx).apply { setVideoURI(Uri.parse(url)); start() } },
                modifier = Modifier.fillMaxSize(),
                onRelease = { it.stopPlayback() },
            )
            PlayerBar(title, onBack) {}
        } else {
            ExoPlayerContent(url, title, isLive, onBack)
        }
    }
}

@OptIn(UnstableApi::class)
@Composable
private fun ExoPlayerContent(url: String, title: String, isLive: Boolean, onBack: () -> Unit) {
    val context = LocalContext.current
    val playback = remember(url) {
        val meter = DefaultBandwidthMeter.Builder(context).build()
        ExoPlayback(ExoPlayer.Builder(context).setBandwidthMeter(meter).build(), meter)
    }
    val isPlaying = remember { mutableStateOf(false) }
    val durationMs = remember { mutableLongStateOf(0L) }
    val bitrateK = remember { mutableLongStateOf(0L) }
    val positionMs = remember { mutableLongStateOf(0L) }
    DisposableEffect(playback) {
        val player = playback.player
        val playerListener = PlayerScreenPlayerListener(isPlaying, player, playback.bandwidthMeter, durationMs, bitrateK)
        val analyticsListener = PlayerAnalyticsListener(BytesThroughputKbps(), player, bitrateK)
        player.addListener(playerListener)
        player.addAnalyticsListener(analyticsListener)
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.playWhenReady = true
        PlayerScreenDispose(player, playerListener, analyticsListener)
    }
    if (!isLive) {
        LaunchedEffect(playback) {
            while (true) {
                positionMs.longValue = playback.player.currentPosition
                delay(500L)
            }
        }
    }
    AndroidView(
        factory = { ctx -> SurfaceView(ctx).also { playback.player.setVideoSurfaceView(it) } },
        modifier = Modifier.fillMaxSize(),
    )
    PlayerBar(title, onBack) {
        if (!isLive) {
            // durationMs stays 0 until the player is ready: the bar stands at the start.
            LinearProgressIndicator(
                progress = { if (durationMs.longValue > 0L) (positionMs.longValue.toFloat() / durationMs.longValue).coerceIn(0f, 1f) else 0f },
                color = Color(0xFF00ADEF),
                modifier = Modifier.width(160.dp).padding(horizontal = 8.dp),
            )
        }
        TvIconButton(onClick = { if (playback.player.isPlaying) playback.player.pause() else playback.player.play() }) {
            Icon(
                if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                stringResource(if (isPlaying.value) R.string.live_pause else R.string.live_play),
                tint = Color.White,
            )
        }
        Text(stringResource(R.string.live_bitrate, bitrateK.longValue), color = Color(0xFFB8C0CC), fontSize = 13.sp)
    }
}

@Composable
private fun PlayerBar(title: String, onBack: () -> Unit, controls: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(Color(0x99050A12)).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TvIconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.live_back), tint = Color.White)
        }
        Text(title, color = Color.White, fontSize = 18.sp, modifier = Modifier.weight(1f).padding(horizontal = 8.dp), maxLines = 1)
        controls()
    }
}
