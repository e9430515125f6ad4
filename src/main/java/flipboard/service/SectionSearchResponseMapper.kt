package flipboard.service

import Qf.ResponseBody
import cd.Function
import flipboard.json.Json
import flipboard.json.readAll
import flipboard.model.flapresponse.SectionSearchResponse

object SectionSearchResponseMapper : Function<ResponseBody, List<SectionSearchResponse>> {

    override fun apply(body: ResponseBody): List<SectionSearchResponse> {
        return parse(body)
    }

    fun parse(body: ResponseBody): List<SectionSearchResponse> {
        // Streams the body and collects every SectionSearchResponse it holds into a list.
        return Json.fromJsonStreaming(body.a(), SectionSearchResponse::class.java).readAll()
    }
}
