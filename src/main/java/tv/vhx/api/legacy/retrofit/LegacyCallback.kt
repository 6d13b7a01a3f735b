package tv.vhx.api.legacy.retrofit

import okhttp3.Response
import retrofit2.Call
import retrofit2.Callback

/**
 * The legacy callbacks' form of a Retrofit [Callback]: [success] with the body and the raw response,
 * or [failure] for an error status or no answer.
 */
abstract class LegacyCallback<T> : Callback<T> {

    abstract fun success(t: T?, response: Response)

    abstract fun failure(error: RetrofitError)

    override fun onResponse(call: Call<T>, response: retrofit2.Response<T>) {
        if (response.isSuccessful) {
            success(response.body(), response.raw())
        } else {
            failure(RetrofitError(response.message(), response.raw()))
        }
    }

    override fun onFailure(call: Call<T>, t: Throwable) = failure(RetrofitError(t.message, null))
}
