package tv.vhx.api.client

import okhttp3.Response

/**
 * Being sealed, a when over these three types can be exhaustive.
 */
sealed class ErrorType {
    /**
     * An [ErrorType] based on [Response].
     *
     * @property response The [Response] object used to generate the result.
     */
    class RemoteError(val response: Response?): ErrorType()

    /**
     * An [ErrorType] based on a [String] message.
     *
     * @property message The [String] message.
     */
    class GenericError(val message: String): ErrorType()

    /**
     * An [ErrorType] based on a [Throwable].
     *
     * @property throwable The [Throwable] object.
     */
    class DatabaseError(val throwable: Throwable): ErrorType()
}
