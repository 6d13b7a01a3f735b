/*
 * Holds optional thumbnails for four aspect ratios, each read by Gson from the JSON key named in
 * its SerializedName annotation.
 */
package tv.vhx.api.models

import com.google.gson.annotations.SerializedName

data class AdditionalImages(
        @SerializedName("aspect_ratio_1_1")
        var aspectRatio1by1: Thumbnail?,
        @SerializedName("aspect_ratio_2_3")
        var aspectRatio2by3: Thumbnail?,
        @SerializedName("aspect_ratio_16_6")
        var aspectRatio16by6: Thumbnail?,
        @SerializedName("aspect_ratio_16_14")
        var aspectRatio16by14: Thumbnail?
)
