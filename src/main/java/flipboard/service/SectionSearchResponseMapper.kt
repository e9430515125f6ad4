/*
 * Parses a response body as streamed JSON into a list of SectionSearchResponse objects, the same
 * way the search result mapper handles SearchResultItem.
 */
package flipboard.service

import okhttp3.ResponseBody
import io.reactivex.rxjava3.functions.Function
import flipboard.json.Json
import flipboard.json.readAll
import flipboard.model.flapresponse.SectionSearchResponse

object SectionSearchResponseMapper : Function<ResponseBody, List<SectionSearchResponse>> {

    override fun apply(body: ResponseBody): List<SectionSearchResponse> {
        return parse(body)
    }

    fun parse(body: ResponseBody): List<SectionSearchResponse> {
        // Parsing reads straight from the body's byte stream rather than from a string.
        return Json.fromJsonStreaming(body.byteStream(), SectionSearchResponse::class.java).readAll()
    }
}
