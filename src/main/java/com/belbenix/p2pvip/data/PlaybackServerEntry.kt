/*
 * One parsed history item, with a watch time in milliseconds and a stream id used for
 * de-duplication.
 */
package com.belbenix.p2pvip.data

data class PlaybackServerEntry(
    val watchedAtMs: Long,
    val title: String,
    val subtitle: String?,
    val kind: PlaybackMediaKind,
    val streamId: Int,
    val containerExtension: String?,
)
