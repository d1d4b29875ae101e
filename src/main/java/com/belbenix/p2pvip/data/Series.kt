/*
 * Holds one series entry: a name and numeric ids, plus nullable text metadata and a nullable
 * numeric rating.
 */
package com.belbenix.p2pvip.data

data class Series(
        val num: Int,
        val name: String,
        val series_id: Int,
        val cover: String?,
        val plot: String?,
        val cast: String?,
        val director: String?,
        val genre: String?,
        val releaseDate: String?,
        val last_modified: String?,
        val rating: String?,
        val rating_5_points: Double?,
        val category_id: String?
)
