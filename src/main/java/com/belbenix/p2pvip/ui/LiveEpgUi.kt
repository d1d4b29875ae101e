/*
 * Current and next programme guide entries, plus a progress fraction.
 */
package com.belbenix.p2pvip.ui

import com.belbenix.p2pvip.data.EpgListing

data class LiveEpgUi(
    val current: EpgListing?,
    val next: EpgListing?,
    val progress: Float,
)
