/*
 * Holds a list of feed sections, the opt-outs read from the JSON key "optout", and a version that
 * defaults to 0.
 */
package flipboard.model.flapresponse

import com.google.gson.annotations.SerializedName
import flipboard.model.FeedSection
import flipboard.model.FlapObjectResult

class FavoritesResponse(val results: List<FeedSection>?, @SerializedName("optout") val optOut: OptOutsResults?, val version: Int = 0) : FlapObjectResult<Any>()
