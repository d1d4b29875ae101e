/*
 * Decides which history list an entry goes to: LIVE, or the VOD list.
 */
package com.belbenix.p2pvip.data

enum class PlaybackMediaKind {
    LIVE,
    VOD,
    SERIES_EPISODE,
}
