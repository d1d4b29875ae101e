/*
 * Holds one season's metadata and its episodes keyed by string, with every field nullable.
 */
package com.belbenix.p2pvip.data

data class Season(
    val air_date: String?,
    val episode_count: Int?,
    val id: Int?,
    val name: String?,
    val overview: String?,
    val poster_path: String?,
    val season_number: Int?,
    val episodes: Map<String, Episode>?
)
