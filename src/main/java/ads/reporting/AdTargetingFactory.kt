/*
 * Turns one feed item into targeting keys. Its tag, keyword and topic sets are copied as they are,
 * and its source URL serves as both the only content URL and the first one.
 */
package ads.reporting

import flipboard.model.FeedItem

/** Builds the brand-safety targeting of an ad shown with a single item, such as a pre-roll. */
object AdTargetingFactory {

    /**
     * The brand-safety keys of [feedItem]: its tags, keywords, adjacent topics and source URL.
     * The item counts as clean when its tags include "b:clean"; with no tags, cleanness is
     * unknown (null). [isTvDevice] tells where the ad plays; the keys are the same on TV.
     */
    @JvmStatic
    fun create(feedItem: FeedItem, isTvDevice: Boolean): BrandSafetyTargetingKeys {
        val tags = feedItem.brandSafetyTags
        val sourceUrl: String? = feedItem.sourceURL
        // A null source URL gives an empty contentUrls and a null firstContentUrl. A non-empty tag
        // set without "b:clean" gives false.
        return BrandSafetyTargetingKeys(
            tags,
            feedItem.brandSafetyKeywords,
            feedItem.brandSafetyAdjacentTopics,
            setOfNotNull(sourceUrl),
            sourceUrl,
            if (tags.isEmpty()) null else tags.contains("b:clean")
        )
    }
}
