/*
 * Holds one label and URL pair from the reply's dns_list array.
 */
package com.belbenix.p2pvip.data

import com.google.gson.annotations.SerializedName

data class PanelDnsEntry(
    @SerializedName("label") val label: String = "",
    @SerializedName("url") val url: String = "",
)
