/*
 * Lists the screens analytics can name. COLLECTION_DETAIL reports "collection" and VIDEO_DETAIL
 * reports "video", not their constant names.
 */
package tv.vhx.api.analytics

/**
 * The screens the app reports to analytics, by their [value].
 */
enum class Screen(val value: String) {
    NONE("none"),
    ACCOUNT_CREATION("account_creation"),
    ACTIVATION("activation"),
    BROWSE("browse"),
    COLLECTION_DETAIL("collection"),
    CONTINUE_WATCHING("continue_watching"),
    MY_LIST("my_list"),
    PURCHASES("purchases"),
    SEARCH("search"),
    SETTINGS("settings"),
    SETTINGS_PLAYBACK("settings_playback"),
    UNAVAILABLE_GEOBLOCKED("unavailable_geoblocked"),
    VIDEO_DETAIL("video")
}
