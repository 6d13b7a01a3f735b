/*
 * Lists the kinds of platform event, each paired with a snake_case string in value. Because the
 * reported string is kept apart from the constant's name, a constant can be renamed without
 * changing what is sent.
 */
package tv.vhx.api.analytics

/**
 * The events the app reports to analytics, by their [value].
 */
enum class PlatformEventType(val value: String) {
    ACCOUNT_CREATED("account_created"),
    AUTHENTICATION("authentication"),
    COMMUNICATIONS_CONFIRMATION_VIEW("communications_confirmation_view"),
    CONVERSION("conversion"),
    EXTRA_VIEWED("extra_viewed"),
    NOTIFICATION_PROMPT_ACCEPTED("notification_prompt_accepted"),
    NOTIFICATION_PROMPT_CLOSED("notification_prompt_closed"),
    PURCHASE_COMPLETED("purchase_completed"),
    PURCHASE_SELECTED("purchase_selected"),
    REGISTRATION_COMPLETED("registration_completed"),
    SCREEN("screen"),
    SUBSCRIBE_TAPPED("subscribe_tapped"),
    VIDEO_DOWNLOAD_STARTED("video_download_started")
}
