/*
 * Sends a HEAD request to the content URL and returns its HTTP response code. An I/O failure
 * throws out of apply, and the connection is closed in either case.
 */
package tv.vhx.util.download.manager

import io.reactivex.functions.Function
import java.net.HttpURLConnection
import java.net.URL

internal object DLManagerContentUrlCheck: Function<URL, Int> {
    // Whether the content URL answers, and how
    override fun apply(url: URL): Int {
        val connection = url.openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "HEAD"
            connection.responseCode
        } finally {
            connection.disconnect()
        }
    }
}
