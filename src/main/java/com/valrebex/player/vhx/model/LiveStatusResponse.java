package com.valrebex.player.vhx.model;

import com.google.gson.annotations.SerializedName;

/**
 * Model for retrieve live stream status from API
 */
public class LiveStatusResponse {

    @SerializedName("status")
    private String status;

    /**
     * A missing or unrecognised status maps to PENDING, never null.
     */
    public VHXVideoInfo.LiveStatus getLiveStatus(){
        return VHXVideoInfo.LiveStatus.fromString(status);
    }
}
