package flap.results

import flap.results.ApiResult
import com.flipboard.networking.flap.data.FlapResult
import flap.results.LoadError
import flap.results.LoadResult
import network.NetworkException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * Returns the body only when the call succeeded at HTTP level and the FLAP payload reports
 * success; every other case, including a FLAP-level failure, gives null.
 */
fun <T : FlapResult> ApiResult<T, *>.asSuccess(): T? {
    return if (this is ApiResult.Success && body.success) {
        body
    } else {
        null
    }
}

fun Throwable.isNetworkException(): Boolean =
    this is NetworkException || this is UnknownHostException || this is SocketException || this is SocketTimeoutException || this is SSLException

// Maps FLAP error codes to specific error types
private fun toErrorType(code: Int): LoadError = when (code) {
    // Codes other than these three become an Unknown error.
    1102 -> FlapError.SessionExpired()
    1108 -> FlapError.AccountBlocked()
    1109 -> FlapError.UpdateRequired()
    else -> LoadError.Unknown()
}

fun <T, R> ApiResult<T, *>.mapResult(transformer: ((T) -> R)?): LoadResult<R> {
    return when (this) {
        is ApiResult.Success -> when {
            // A successful HTTP call can still carry a FLAP failure, which is mapped through its
            // error code and keeps the body for the caller.
            body is FlapResult && !body.success -> {
                LoadResult.Failure(
                    toErrorType(body.errorCode),
                    body.status,
                    body.message,
                    body
                )
            }
            else -> {
                // With no transformer the body itself becomes the result, so the cast to R only
                // holds when R matches the body type; a transformer that gives null is a failure.
                val data = if (transformer != null) transformer(body) else body
                @Suppress("UNCHECKED_CAST")
                if (data != null) LoadResult.Success(data as R)
                else LoadResult.Failure(LoadError.Unknown(Exception("Invalid body: $body")))
            }
        }
        is ApiResult.HttpError -> when (code) {
            // Status 418 is treated as the maintenance signal rather than a generic server error.
            418 -> LoadResult.Failure(LoadError.Maintenance())
            else -> LoadResult.Failure(LoadError.Unknown(Exception("Server error: $code")), code)
        }
        is ApiResult.NetworkFailure -> LoadResult.Failure(LoadError.NetworkError(error))
        is ApiResult.Unexpected -> LoadResult.Failure(LoadError.Unknown(error))
    }
}

/** [Throwable.isNetworkException] for callers that pass the throwable. */
@JvmName("isNetworkExceptionOf")
fun isNetworkException(throwable: Throwable): Boolean = throwable.isNetworkException()
