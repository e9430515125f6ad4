package ads.reporting

/**
 * The brand-safety picture of the content next to an ad slot, sent as targeting with the ad
 * request: the items' safety tags, keywords and adjacent topics, their URLs, the first item's URL
 * and whether that item is tagged clean ("b:clean"; null when it has no tags).
 */
data class BrandSafetyTargetingKeys(
    val tags: Set<String>,
    val keywords: Set<String>,
    val adjacentTopics: Set<String>,
    val contentUrls: Set<String>,
    val firstContentUrl: String?,
    val firstUrlClean: Boolean?
)
