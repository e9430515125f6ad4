/*
 * Carries the outcome of an ad report, with an optional presigned URL.
 */
package flipboard.model.flapresponse

import flipboard.json.JsonObject2

data class AdReportResponse(
        val success: Boolean,
        val code: Int,
        val time: Int,
        val presignedUrl: String?
) : JsonObject2()
