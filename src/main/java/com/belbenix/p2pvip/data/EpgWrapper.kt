/*
 * Gson wrapper that maps the epg_listings JSON key to a nullable list.
 */
package com.belbenix.p2pvip.data

import com.google.gson.annotations.SerializedName

data class EpgWrapper(
    @SerializedName("epg_listings") val epgListings: List<EpgListing>?
)
