/*
 * Turns a failed server answer into a stream error so callers need not check success themselves;
 * the message falls back from errormessage to displaymessage to a text naming the response code.
 */
package toolkit

import flipboard.model.FlapObjectResult
import flipboard.model.flapresponse.FlipboardBaseResponse
import io.reactivex.rxjava3.core.Observable

/**
 * The server's answers with a failed answer turned into an error: a response whose success flag
 * is false ends the stream with an IllegalStateException carrying the server's message. Answers
 * without such a flag pass unchanged.
 */
fun <T : Any> Observable<T>.unwrap(): Observable<T> = map { response ->
    when (response) {
        is FlapObjectResult<*> -> if (!response.success) throw IllegalStateException(response.errormessage ?: response.displaymessage ?: "request failed (code ${response.code})")
        is FlipboardBaseResponse -> if (!response.success) throw IllegalStateException(response.errormessage ?: response.displaymessage ?: "request failed (code ${response.code})")
    }
    // A throw inside map becomes the stream's onError; otherwise the same object goes on
    // downstream.
    response
}
