package tv.vhx.util

/**
 * An error with a [code] that tells its kind apart.
 */
open class ExceptionWithCode(val code: Int, message: String, cause: Exception? = null) : Exception(message, cause)
