/*
 * Turns a shorten-section response into a pair of its result and permalink. When success is false,
 * it throws a RuntimeException carrying the server's error message, which fails the Rx stream.
 */
package flipboard.service

import io.reactivex.rxjava3.functions.Function
import flipboard.model.flapresponse.ShortenSectionResponse
import kotlin.Pair

object ShortenSectionResultMapper : Function<ShortenSectionResponse, Pair<String, String>> {
    override fun apply(response: ShortenSectionResponse): Pair<String, String> {
        return mapToResult(response)
    }
    fun mapToResult(response: ShortenSectionResponse): Pair<String, String>{
        if(response.success) {
            // The first element is the result and the second is the permalink.
            return Pair<String,String>(response.result, response.getPermalink())
        }else{
            throw RuntimeException(response.errormessage)
        }
    }
}
