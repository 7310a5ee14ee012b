/*
 * Adapts Retrofit callbacks into typed hooks for subclasses. A successful body is unwrapped into
 * its data and status and passed to onSingleResponse or onListResponse. A transport failure or an
 * HTTP error body goes to onError, with a code and the request's method and URL. Subclasses
 * override only the hooks they need.
 */
package rocks.castl.castl.restclient.mobileapi

import app.auth.AppLogger
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import rocks.castl.castl.restclient.mobileapi.data.Data
import rocks.castl.castl.restclient.mobileapi.response.ListResponse
import rocks.castl.castl.restclient.mobileapi.response.Meta
import rocks.castl.castl.restclient.mobileapi.response.Response
import rocks.castl.castl.restclient.mobileapi.response.SingleResponse

abstract class MobileCallback<T : Response<S>, S : Data> : Callback<T> {
    open fun onSingleResponse(data: S?, status: Long) {}

    open fun onListResponse(data: List<S?>?, meta: Meta?, status: Long) {}

    open fun onError(code: Long, call: String) {
        AppLogger.debug(TAG, "onError $code $call")
    }

    public override fun onFailure(call: Call<T>, t: Throwable) {
        t.printStackTrace()
        // A failure without an HTTP status reports GENERIC_ERROR, 10000, as its code.
        onError(MobileCallback.Companion.GENERIC_ERROR, call.request().method() + " " + call.request().url())
    }

    override fun onResponse(call: Call<T>, response: retrofit2.Response<T>) {
        val body: T? = response.body()
        val errorBody: ResponseBody? = response.errorBody()
        // When both the body and the error body are null, no hook is called at all.
        if (body != null) {
            if (body is SingleResponse<*>) {
                onSingleResponse(body.data as? S, body.status)
                // A single response is also passed on as a one-item list with no meta, so a
                // list-only subclass still receives it. Null data becomes a list holding one null.
                onListResponse(listOf(body.data as? S), null, body.status)
            } else if (body is ListResponse<*>) {
                onListResponse(body.data as? List<S?>, body.meta, body.status)
            }
        } else if (errorBody != null) {
            onError(response.code().toLong(), call.request().method() + " " + call.request().url())
        }
    }

    companion object {
        private val TAG: String = MobileCallback::class.java.getSimpleName()

        const val GENERIC_ERROR: Long = 10000

        init {
            // Logging for this tag is enabled once, when the companion is first loaded.
            AppLogger.enableTag(TAG)
        }
    }
}
