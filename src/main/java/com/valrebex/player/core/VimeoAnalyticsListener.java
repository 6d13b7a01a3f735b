package com.valrebex.player.core;

import java.util.Map;

/**
 * Hears what became of the player's analytics events: delivered, failed, or not tracked at all.
 */
public interface VimeoAnalyticsListener {
    default void onEventDeliveryFailed(Map<String, Object> map, Throwable throwable, Integer occurrences) {
    }

    default void onUntrackedEvent(Map<String, Object> map) {
    }

    default void onEventDeliverySuccess(Map<String, Object> analyticsMap) {
    }
}
