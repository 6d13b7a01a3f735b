package com.valrebex.player.vhx.model;

/**
 * Whether the customer may play a video ("status" of the VHX video).
 */
public enum VHXPlaybackStatus {
    PLAYABLE, UPGRADE, UNPLAYABLE, AUTHORIZE, unknown;

    public static VHXPlaybackStatus fromString(String status) {
        for (VHXPlaybackStatus value : values()) {
            if (value.name().equalsIgnoreCase(status)) {
                return value;
            }
        }
        return unknown;
    }
}
