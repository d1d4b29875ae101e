/*
 * Player screen cleanup: it detaches both listeners first, so the pause and release below send
 * them no callbacks, and then frees the player, which cannot be used after release.
 */
package com.belbenix.p2pvip.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerScreenDispose(
    private val exoPlayer: ExoPlayer,
    private val playerListener: PlayerScreenPlayerListener,
    private val analyticsListener: PlayerAnalyticsListener
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(playerListener)
        exoPlayer.removeAnalyticsListener(analyticsListener)
        exoPlayer.pause()
        exoPlayer.release()
    }
}
