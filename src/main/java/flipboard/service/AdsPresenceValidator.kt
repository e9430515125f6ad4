package flipboard.service

import app.collections.isNotNullOrEmpty
import io.reactivex.rxjava3.functions.Consumer
import flipboard.model.FlintObject

/**
 * A verification consumer asserts ads are present in the ad request response
 */
object AdsPresenceValidator : Consumer<FlintObject> {
    override fun accept(flintObject: FlintObject) {
        // Throwing sends an empty response to the error path, which falls back to building a tag
        // without a Flint ad.
        if (!flintObject.ads.isNotNullOrEmpty()) {
            throw IllegalStateException("No ads in result object")
        }
    }
}
