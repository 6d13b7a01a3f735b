package com.valrebex.player.core

/**
 * Receives the analytics events of the player and what became of their delivery.
 */
interface VimeoAnalyticsListener {
    fun onEventDeliverySuccess(analyticsMap: Map<String, Any>)

    fun onEventDeliveryFailed(map: Map<String, Any?>, throwable: Throwable?, occurrences: Int?) {}

    fun onUntrackedEvent(map: Map<String, Any?>) {}
}
