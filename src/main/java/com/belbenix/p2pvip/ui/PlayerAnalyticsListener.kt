/*
 * On each bandwidth event from the player, it converts the cumulative loaded-byte total into a
 * throughput figure with BytesThroughputKbps. It then combines that figure with the video format
 * bitrate and the player's estimate into a Compose state value.
 */
package com.belbenix.p2pvip.ui

import androidx.annotation.OptIn
import androidx.compose.runtime.MutableLongState
import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener

class PlayerAnalyticsListener(
    private val throughputEstimator: BytesThroughputKbps,
    private val exoPlayer: ExoPlayer,
    private val bitrateKbpsState: MutableLongState,
) : AnalyticsListener {
    @OptIn(UnstableApi::class)
    override fun onBandwidthEstimate(
        eventTime: AnalyticsListener.EventTime,
        totalLoadTimeMs: Int,
        totalBytesLoaded: Long,
        bitrateEstimate: Long,
    ) {
        // Returns 0 on the first sample and whenever the byte total does not grow. For example,
        // 250,000 more bytes over 1,000 ms gives 8000·250000/1000/1000 = 2,000 kb/s.
        val throughputKbps = throughputEstimator.sample(totalBytesLoaded, eventTime.realtimeMs)
        // Format.NO_VALUE stands in while no video format is known yet.
        val videoBitrate = exoPlayer.videoFormat?.bitrate ?: Format.NO_VALUE
        bitrateKbpsState.longValue = formatBitrateKbps(videoBitrate, bitrateEstimate, throughputKbps)
    }
}
