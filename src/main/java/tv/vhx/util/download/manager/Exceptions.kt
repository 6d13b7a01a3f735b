/*
 * Holds the download manager's error types: invalid state extends IllegalStateException, and the
 * other two extend Exception directly.
 */
package tv.vhx.util.download.manager

/**
 * The errors of the download manager.
 */
object Exceptions {
    class InvalidStateException(message: String) : IllegalStateException(message)

    class AuthenticationException : Exception("Downloads need a signed-in customer")

    class FileNotFoundException : Exception("The video has no file to download")
}
