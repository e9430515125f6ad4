/*
 * Models a web call's outcome as a sealed hierarchy, so a when over it is exhaustive: Success
 * holds the body, and every Failure kind exposes an error to log. Success fixes E to Nothing and
 * Failure fixes T to Nothing, which with the out variance lets each case fit any ApiResult<T, E>.
 */
package flap.results

import java.io.IOException

/**
 * The outcome of one web call, as a value instead of an exception: the decoded [Success] body,
 * or one of the [Failure] kinds. [E] is the type of the error body a server may send with an
 * HTTP error.
 */
sealed class ApiResult<out T, out E> {

    data class Success<out T>(val body: T) : ApiResult<T, Nothing>() {
        /** The body, under the name some callers use. */
        val value: T
            get() = body
    }

    /** Any outcome other than a decoded body. [error] is the exception behind it, when there is one. */
    sealed class Failure<out E> : ApiResult<Nothing, E>() {
        /**
         * NetworkFailure always has an error; HttpError and Unexpected may leave it null.
         */
        abstract val error: Throwable?
    }

    /** The server answered with a non-2xx [code]; [errorBody] is its decoded error body, if any. */
    data class HttpError<out E>(val code: Int, val errorBody: E?, override val error: Throwable? = null) : Failure<E>()

    /** The request did not get through or the response could not be read off the wire. */
    data class NetworkFailure(override val error: IOException) : Failure<Nothing>()

    /** Anything else that went wrong (for example a body that could not be decoded). */
    data class Unexpected(override val error: Throwable?) : Failure<Nothing>()
}
