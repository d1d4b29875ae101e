/*
 * Retrofit interface over the single player_api.php endpoint, created per server base URL by
 * NetworkClients.xtream. Every call sends username and password as query parameters. Retrofit
 * appends them to the action already fixed in each path, so the final URL carries all of them
 * together.
 */
package com.belbenix.p2pvip.data

import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Xtream-style `player_api.php`; without an action the call is the login.
 */
interface XtreamService {
    /**
     * Has no action parameter, so the server answers with the account login reply.
     */
    @GET("player_api.php")
    suspend fun login(
        @Query("username") username: String,
        @Query("password") password: String,
    ): LoginResponse

    @GET("player_api.php?action=get_live_categories")
    suspend fun getLiveCategories(
        @Query("username") username: String,
        @Query("password") password: String,
    ): List<Category>

    @GET("player_api.php?action=get_vod_categories")
    suspend fun getVodCategories(
        @Query("username") username: String,
        @Query("password") password: String,
    ): List<Category>

    @GET("player_api.php?action=get_series_categories")
    suspend fun getSeriesCategories(
        @Query("username") username: String,
        @Query("password") password: String,
    ): List<Category>

    /**
     * Filtered by category_id; getLiveStreamsAll below calls the same action without it, for every
     * channel.
     */
    @GET("player_api.php?action=get_live_streams")
    suspend fun getLiveStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: String,
    ): List<LiveStream>

    @GET("player_api.php?action=get_live_streams")
    suspend fun getLiveStreamsAll(
        @Query("username") username: String,
        @Query("password") password: String,
    ): List<LiveStream>

    @GET("player_api.php?action=get_vod_streams")
    suspend fun getVodStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: String,
    ): List<Movie>

    @GET("player_api.php?action=get_series")
    suspend fun getSeries(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: String,
    ): List<Series>

    @GET("player_api.php?action=get_series_info")
    suspend fun getSeriesInfo(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("series_id") seriesId: Int,
    ): SeriesDetail

    /**
     * Sent as vod_id, the key this action expects, even though the argument holds a stream_id.
     */
    @GET("player_api.php?action=get_vod_info")
    suspend fun getVodInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("vod_id") stream_id: Int,
    ): VodInfoResponse

    /**
     * Fetches the short EPG for one live channel by stream_id, wrapped in EpgWrapper.
     */
    @GET("player_api.php?action=get_short_epg")
    suspend fun getShortEpg(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("stream_id") streamId: Int,
    ): EpgWrapper

    /** Any other action, with the body left raw for the caller to parse. */
    @GET("player_api.php")
    suspend fun getPlayerActionRaw(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String,
    ): ResponseBody
}
