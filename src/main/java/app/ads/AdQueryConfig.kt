/*
 * Immutable description of an ad request, where every size check reads the one sizes list. The
 * no-argument default allows 1x1, 300x250, 300x600 and 360x470.
 */
package app.ads

import com.google.android.gms.ads.AdSize

/**
 * What an ad query asks for: the section it is for, the ad unit, the device class and the banner
 * sizes allowed. The default allows the in-feed sizes (everything but the 320x50 detail banner).
 */
class AdQueryConfig(
    private val sectionId: String? = null,
    private val adUnitId: String? = null,
    private val isTablet: Boolean = false,
    private val sizes: List<BannerSize> = BannerSize.entries.filter { it != BannerSize._320x50 },
    private val promotedContent: Boolean = true,
) {
    fun sectionId(): String? = sectionId

    fun adUnitId(): String? = adUnitId

    fun sizes(): List<BannerSize> = sizes

    // Each allow check tests membership in sizes, so leaving an entry out of the list turns that
    // format off.
    fun allow300x250(): Boolean = BannerSize._300x250 in sizes

    fun allow300x600(): Boolean = BannerSize._300x600 in sizes

    fun allow360x470(): Boolean = BannerSize._360x470 in sizes

    // sizesFor keeps list order and needs both sides to fit. For example, with 320 by 300 dp free,
    // the default list yields 1x1 and 300x250.
    fun allow1x1(): Boolean = BannerSize._1x1 in sizes

    /** Whether the ad server may answer with promoted content (collections, storyboards, items). */
    fun allowPromotedContent(): Boolean = promotedContent

    /** The allowed sizes that fit in the available space, as GMA ad sizes. */
    fun sizesFor(availableWidthDp: Int, availableHeightDp: Int): Array<AdSize> =
        sizes.filter { it.width <= availableWidthDp && it.height <= availableHeightDp }
            .map { AdSize(it.width, it.height) }
            .toTypedArray()

    /** Custom targeting that comes from the query itself: the device class. */
    fun targetingParams(): Map<String, String> = mapOf("device" to if (isTablet) "tablet" else "phone")

    // promotedContent is left out, so two configs that differ only there print the same.
    override fun toString(): String =
        "AdQueryConfig(sectionId=$sectionId, adUnitId=$adUnitId, isTablet=$isTablet, sizes=$sizes)"
}
