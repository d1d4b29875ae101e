/*
 * Process-wide holder for one pending stream; volatile fields make writes from one thread visible
 * to others.
 */
package com.belbenix.p2pvip.ui

object PendingPlayback {
    @Volatile var streamUrl: String = ""
    @Volatile var title: String = ""
    @Volatile var isLive: Boolean = false
    @Volatile var liveStreamId: Int = 0
}
