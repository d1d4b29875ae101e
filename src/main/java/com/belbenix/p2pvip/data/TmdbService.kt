/*
 * Retrofit interface for TMDB v3: each search returns ids, and a details call by id returns the
 * overview text, with the key sent as the api_key query parameter.
 */
package com.belbenix.p2pvip.data

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * TMDB v3: title search and details, for the synopsis.
 */
interface TmdbService {
    @GET("search/movie")
    suspend fun searchMovie(
        @Query("api_key") apiKey: String,
        @Query("query") query: String,
    ): TmdbSearchResponse<TmdbMovieResult>

    /**
     * Takes an id from searchMovie's results; a null id cannot be passed.
     */
    @GET("movie/{id}")
    suspend fun movieDetails(
        @Path("id") id: Int,
        @Query("api_key") apiKey: String,
    ): TmdbDetails

    @GET("search/tv")
    suspend fun searchTv(
        @Query("api_key") apiKey: String,
        @Query("query") query: String,
    ): TmdbSearchResponse<TmdbTvResult>

    @GET("tv/{id}")
    suspend fun tvDetails(
        @Path("id") id: Int,
        @Query("api_key") apiKey: String,
    ): TmdbDetails
}
