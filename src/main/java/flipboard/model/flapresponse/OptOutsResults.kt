/*
 * Wraps opted-out feed sections, which are read from the JSON key "results".
 */
package flipboard.model.flapresponse

import com.google.gson.annotations.SerializedName
import flipboard.model.FeedSection

data class OptOutsResults(@SerializedName("results") val feedSections: List<FeedSection>?)
