package com.belbenix.p2pvip.data

/**
 * A VOD entry of get_vod_streams; field names are the JSON keys Gson maps.
 */
data class Movie(
    val num: Int,
    val name: String,
    val stream_id: Int,
    val stream_icon: String?,
    val category_id: String?,
    val container_extension: String?,
)
