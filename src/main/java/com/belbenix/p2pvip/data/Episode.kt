/*
 * Holds one series episode from JSON with nested EpisodeInfo details; stream_id has a null
 * default.
 */
package com.belbenix.p2pvip.data

import com.google.gson.annotations.SerializedName

data class Episode(
    val id: String?,
    @SerializedName("stream_id") val stream_id: String? = null,
    val episode_num: String?,
    val title: String?,
    val container_extension: String?,
    val info: EpisodeInfo?
)
