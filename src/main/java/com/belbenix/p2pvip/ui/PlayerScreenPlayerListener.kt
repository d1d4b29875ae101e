package com.belbenix.p2pvip.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter

class PlayerScreenPlayerListener(
    private val isPlayingDelegate: MutableState<Boolean>,
    private val exoPlayer: ExoPlayer,
    private val bandwidthMeter: DefaultBandwidthMeter,
    private val durationMsDelegate: MutableLongState,
    private val bitrateKDelegate: MutableLongState,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlayingNow: Boolean) {
        isPlayingDelegate.value = isPlayingNow
    }

    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_READY) {
            // Clamped to at least 1 ms so later progress divisions never see zero or a negative
            // unknown duration.
            durationMsDelegate.longValue = exoPlayer.duration.coerceAtLeast(1L)
            // No measured throughput exists yet at ready time, so 0 is passed and the meter's
            // estimate stands in.
            bitrateKDelegate.longValue =
                formatBitrateKbps(
                    exoPlayer.videoFormat?.bitrate ?: Format.NO_VALUE,
                    bandwidthMeter.bitrateEstimate,
                    0L,
                )
        }
    }
}
