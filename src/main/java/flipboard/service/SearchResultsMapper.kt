package flipboard.service

import Qf.ResponseBody
import cd.Function
import flipboard.json.Json
import flipboard.json.readAll
import flipboard.model.SearchResultItem

object SearchResultsMapper : Function<ResponseBody, List<SearchResultItem>> {
    override fun apply(body: ResponseBody): List<SearchResultItem> {
        return parse(body)
    }

    fun parse(body: ResponseBody): List<SearchResultItem> {
        // Reads every object from the streamed body into one list; an empty body gives an empty
        // list.
        return Json.fromJsonStreaming(body.a(), SearchResultItem::class.java).readAll()
    }
}
