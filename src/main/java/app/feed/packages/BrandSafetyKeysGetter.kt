/*
 * Each call casts the stored receiver to SectionFeedPresenter and returns its brand safety
 * targeting keys; a null or differently typed receiver throws.
 */
package app.feed.packages

import ads.reporting.BrandSafetyTargetingKeys

/**
 * Bound reference to [SectionFeedPresenter.getBrandSafetyTargetingKeys].
 */
internal class BrandSafetyKeysGetter(private val receiver: Any?) : () -> BrandSafetyTargetingKeys {
    override fun invoke(): BrandSafetyTargetingKeys {
        return (receiver as SectionFeedPresenter).getBrandSafetyTargetingKeys()
    }
}
