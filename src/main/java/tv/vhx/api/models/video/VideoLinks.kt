/*
 * Holds a video's hypermedia links parsed by Gson, plus a constructor that builds each link from a
 * plain string.
 */
package tv.vhx.api.models.video

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.Link

data class VideoLinks(
    @SerializedName("comments")
    var comments: Link?,
    @SerializedName("files")
    var files: Link?,
    @SerializedName("self")
    var self: Link,
    @SerializedName("site")
    var site: Link?,
    @SerializedName("video_page")
    var videoPage: Link?,
    @SerializedName("advertising")
    var advertising: Link?
) {
    /**
     * Every parameter has a default, so even a no-argument call gives six non-null links,
     * including the nullable ones.
     */
    constructor(
        comments: String = "",
        files: String = "",
        self: String = "",
        site: String = "",
        videoPage: String = "",
        advertising: String = ""
    ) : this(
        Link(comments),
        Link(files),
        Link(self),
        Link(site),
        Link(videoPage),
        Link(advertising)
    )
}
