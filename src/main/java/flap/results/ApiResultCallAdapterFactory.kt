/*
 * Retrofit asks each factory for an adapter per service method. This one claims only
 * Call<ApiResult<T, E>> return types and wraps the real call in ApiResultCall. That wrapper turns
 * every outcome, in enqueue and execute alike, into a successful Retrofit Response carrying an
 * ApiResult. Bodies use the converter Retrofit picks for T, and error bodies use the one found for
 * E, if any.
 */
package flap.results

import okhttp3.Request
import okhttp3.ResponseBody
import okio.Timeout
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Converter
import retrofit2.Response
import retrofit2.Retrofit
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Lets Retrofit service methods return [ApiResult] (`suspend fun x(): ApiResult<Body, ErrorBody>`):
 * the call never throws; success, HTTP errors, network failures and anything else each become
 * their [ApiResult] kind. Add it to the Retrofit builder of such a service.
 */
class ApiResultCallAdapterFactory : CallAdapter.Factory() {

    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // A suspend method returning ApiResult<T, E> is seen here as Call<ApiResult<T, E>>.
        if (getRawType(returnType) != Call::class.java || returnType !is ParameterizedType) return null
        // getParameterUpperBound reads a type argument and, when it is a wildcard such as ?
        // extends Foo, uses Foo.
        val resultType = getParameterUpperBound(0, returnType)
        // A raw ApiResult or any other result type gets null, which leaves the method to the other
        // factories.
        if (getRawType(resultType) != ApiResult::class.java || resultType !is ParameterizedType) return null
        val bodyType = getParameterUpperBound(0, resultType)
        val errorType = getParameterUpperBound(1, resultType)
        // No converter for the error type (for example a star-projected one) just means error
        // bodies are not decoded.
        val errorConverter: Converter<ResponseBody, Any>? = try {
            retrofit.responseBodyConverter<Any>(errorType, annotations)
        } catch (e: IllegalArgumentException) {
            null
        }
        return ApiResultCallAdapter(bodyType, errorConverter)
    }

    private class ApiResultCallAdapter(
        private val bodyType: Type,
        private val errorConverter: Converter<ResponseBody, Any>?,
    ) : CallAdapter<Any, Call<ApiResult<Any?, Any?>>> {
        override fun responseType(): Type = bodyType

        override fun adapt(call: Call<Any>): Call<ApiResult<Any?, Any?>> = ApiResultCall(call, errorConverter)
    }

    private class ApiResultCall(
        private val delegate: Call<Any>,
        private val errorConverter: Converter<ResponseBody, Any>?,
    ) : Call<ApiResult<Any?, Any?>> {

        override fun enqueue(callback: Callback<ApiResult<Any?, Any?>>) {
            delegate.enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    // HTTP errors also arrive through onResponse as success responses, since the
                    // ApiResult inside carries the outcome.
                    callback.onResponse(this@ApiResultCall, Response.success(toResult(response)))
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    // IOException means the request failed on the wire; anything else, such as a
                    // failure of the body converter, which Retrofit reports here, becomes
                    // Unexpected.
                    val result: ApiResult<Any?, Any?> =
                        if (t is IOException) ApiResult.NetworkFailure(t) else ApiResult.Unexpected(t)
                    callback.onResponse(this@ApiResultCall, Response.success(result))
                }
            })
        }

        override fun execute(): Response<ApiResult<Any?, Any?>> {
            // The same mapping as enqueue, so a blocking caller also gets a value instead of an
            // exception.
            val result: ApiResult<Any?, Any?> = try {
                toResult(delegate.execute())
            } catch (e: IOException) {
                ApiResult.NetworkFailure(e)
            } catch (e: RuntimeException) {
                ApiResult.Unexpected(e)
            }
            return Response.success(result)
        }

        private fun toResult(response: Response<Any>): ApiResult<Any?, Any?> {
            if (response.isSuccessful) {
                val body = response.body()
                // A 2xx without a body, such as a 204, cannot fill Success, so it becomes
                // Unexpected with the status code in its message.
                return if (body != null) ApiResult.Success(body) else ApiResult.Unexpected(IllegalStateException("Empty body, HTTP ${response.code()}"))
            }
            val errorBody = response.errorBody()?.let { raw ->
                try {
                    // An empty error body skips decoding, and a converter that throws or is
                    // missing leaves errorBody null; a 500 with unreadable text still gives
                    // HttpError(500, null, ...).
                    if (raw.contentLength() == 0L) null else errorConverter?.convert(raw)
                } catch (e: Exception) {
                    null
                }
            }
            // The HttpException is built from the response, so its message reads HTTP, the code,
            // then the status message.
            return ApiResult.HttpError(response.code(), errorBody, retrofit2.HttpException(response))
        }

        /**
         * The clone wraps a clone of the delegate, because a Retrofit call runs only once.
         */
        override fun clone(): Call<ApiResult<Any?, Any?>> = ApiResultCall(delegate.clone(), errorConverter)

        override fun isExecuted(): Boolean = delegate.isExecuted

        override fun cancel() = delegate.cancel()

        override fun isCanceled(): Boolean = delegate.isCanceled

        override fun request(): Request = delegate.request()

        override fun timeout(): Timeout = delegate.timeout()
    }
}
