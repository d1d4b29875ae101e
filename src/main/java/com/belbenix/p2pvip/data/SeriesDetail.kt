/*
 * Wraps a series' season list, which may be null or empty.
 */
package com.belbenix.p2pvip.data

data class SeriesDetail(
        val seasons: List<Season>?
)
