/*
 * Holds one programme-guide entry as nullable strings, and maps the two timestamp fields from
 * snake_case JSON keys.
 */
package com.belbenix.p2pvip.data

import com.google.gson.annotations.SerializedName

data class EpgListing(
    val id: String?,
    val title: String?,
    val lang: String?,
    val start: String?,
    val end: String?,
    val description: String?,
    val channel_id: String?,
    @SerializedName("start_timestamp") val startTimestamp: String?,
    @SerializedName("stop_timestamp") val stopTimestamp: String?,
)
