/*
 * One live channel entry; only the icon, guide channel id and added fields are nullable.
 */
package com.belbenix.p2pvip.data

data class LiveStream(
    val num: Int,
    val name: String,
    val stream_type: String,
    val stream_id: Int,
    val stream_icon: String?,
    val category_id: String,
    val epg_channel_id: String?,
    val added: String?
)
