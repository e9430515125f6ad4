/*
 * Parses a response body as streamed JSON into SearchResultItem objects and collects every parsed
 * item into one list.
 */
package flipboard.service

import okhttp3.ResponseBody
import io.reactivex.rxjava3.functions.Function
import flipboard.json.Json
import flipboard.json.readAll
import flipboard.model.SearchResultItem

object SearchResultsMapper : Function<ResponseBody, List<SearchResultItem>> {
    override fun apply(body: ResponseBody): List<SearchResultItem> {
        return parse(body)
    }

    fun parse(body: ResponseBody): List<SearchResultItem> {
        // Parsing reads from the body's byte stream rather than first loading the whole body as a
        // string.
        return Json.fromJsonStreaming(body.byteStream(), SearchResultItem::class.java).readAll()
    }
}
