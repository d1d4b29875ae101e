package com.belbenix.p2pvip.data

/**
 * TMDB v3 search and detail replies, with only the fields the synopsis lookup reads.
 */
data class TmdbSearchResponse<T>(
    val results: List<T>?,
)

/**
 * Every field is nullable because a search result may omit any of them.
 */
data class TmdbMovieResult(
    val id: Int?,
    val release_date: String?,
)

data class TmdbTvResult(
    val id: Int?,
    val first_air_date: String?,
)

data class TmdbDetails(
    val overview: String?,
)
