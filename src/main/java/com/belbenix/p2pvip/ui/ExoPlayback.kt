/*
 * Pairs a player with the bandwidth meter created for it.
 */
package com.belbenix.p2pvip.ui

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter

data class ExoPlayback(
    val player: ExoPlayer,
    val bandwidthMeter: DefaultBandwidthMeter,
)
