/*
 * Mirrors player events into Compose state. It tracks the playing flag on every change, and when
 * playback is ready it records the duration and a bitrate figure.
 */
package com.belbenix.p2pvip.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter

class PlayerScreenPlayerListener(
    private val isPlayingState: MutableState<Boolean>,
    private val exoPlayer: ExoPlayer,
    private val bandwidthMeter: DefaultBandwidthMeter,
    private val durationMsState: MutableLongState,
    private val bitrateKbpsState: MutableLongState,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlayingNow: Boolean) {
        isPlayingState.value = isPlayingNow
    }

    override fun onPlaybackStateChanged(state: Int) {
        // Duration and bitrate are refreshed only on entering STATE_READY; other states leave the
        // stored values unchanged.
        if (state == Player.STATE_READY) {
            // ExoPlayer reports C.TIME_UNSET, a negative value, when the duration is unknown, as
            // for live streams, so the coercion stores 1 instead.
            durationMsState.longValue = exoPlayer.duration.coerceAtLeast(1L)
            // Throughput is passed as 0 because no byte sample exists here;
            // PlayerAnalyticsListener later writes the measured figure to the same state.
            bitrateKbpsState.longValue =
                formatBitrateKbps(
                    exoPlayer.videoFormat?.bitrate ?: Format.NO_VALUE,
                    bandwidthMeter.bitrateEstimate,
                    0L,
                )
        }
    }
}
