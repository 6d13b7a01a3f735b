/*
 * A Gson model of a thumbnail, read from its JSON "large" field.
 */
package com.valrebex.player.vhx.model;

import com.google.gson.annotations.SerializedName;

public class Thumbnail {
    @SerializedName("large")
    private String large;

    public String getLarge() {
        return large;
    }
}
