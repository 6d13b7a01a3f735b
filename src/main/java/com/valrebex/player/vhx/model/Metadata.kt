/*
 * Holds video metadata that Gson fills from snake_case JSON keys into nullable fields, while
 * parentName and contentType are recomputed on every read from whichever names are present.
 */
package com.valrebex.player.vhx.model

import com.google.gson.annotations.SerializedName

const val CONTENT_TYPE_VIDEO = "video"

const val CONTENT_TYPE_TRAILER = "trailer"

const val CONTENT_TYPE_EPISODE = "episode"

const val CONTENT_TYPE_MOVIE = "movie"

data class Metadata(
    @SerializedName("series_name")
    var seriesName: String? = null,
    @SerializedName("playlist_name")
    var playlistName: String? = null,
    @SerializedName("custom_ad_link")
    var customAdLink: String? = null,
    @SerializedName("movie_name")
    var movieName: String? = null,
    @SerializedName("season_number")
    var seasonNumber: Int? = null,
    @SerializedName("episode_number")
    var episodeNumber: Int? = null
) {
    val parentName
        get() = playlistName ?: seriesName ?: movieName ?: ""

    val contentType
        get() = if (seriesName != null) {
            CONTENT_TYPE_EPISODE
        } else if (movieName != null) {
            CONTENT_TYPE_MOVIE
        } else {
            CONTENT_TYPE_VIDEO
        }
}
