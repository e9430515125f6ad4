package flipboard.service

import io.reactivex.rxjava3.functions.Function
import flipboard.model.Ad
import flipboard.model.FlintObject

/**
 * Maps the Flint result to its first ad.
 */
object FirstAdMapper : Function<FlintObject, Ad> {
    /**
     * Safe to index only because AdsPresenceValidator runs first in the chain.
     */
    override fun apply(t: FlintObject): Ad = t.ads[0]
}
