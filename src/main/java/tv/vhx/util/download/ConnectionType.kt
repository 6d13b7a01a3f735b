/*
 * Lists the three states the device's current network connection can be in.
 */
package tv.vhx.util.download

internal enum class ConnectionType {
    NO_CONNECTION,
    WIFI_OR_NOT_METERED,
    CELLULAR_OR_METERED
}
