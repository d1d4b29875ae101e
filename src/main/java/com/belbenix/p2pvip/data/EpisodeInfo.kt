/*
 * Nullable artwork, plot, duration and rating strings attached to an episode.
 */
package com.belbenix.p2pvip.data

data class EpisodeInfo(
    val movie_image: String?,
    val plot: String?,
    val duration: String?,
    val rating: String?
)
