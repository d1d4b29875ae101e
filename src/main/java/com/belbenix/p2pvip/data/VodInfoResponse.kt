package com.belbenix.p2pvip.data

/**
 * get_vod_info reply; only the info block is read.
 */
data class VodInfoResponse(
    val info: VodInfo?,
)

/**
 * Every field is kept as the raw text sent, and any may be missing.
 */
data class VodInfo(
    val plot: String?,
    val genre: String?,
    val releasedate: String?,
    val duration: String?,
    val rating: String?,
)
