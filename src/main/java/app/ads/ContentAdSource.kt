/*
 * Reads one native custom-format ad's text assets by fixed asset names. Each getter asks the ad
 * again on every call, while brandSafetyAd is read once, when the object is built.
 */
package app.ads

import com.google.android.gms.ads.nativead.NativeCustomFormatAd

/**
 * Ad assets reader for promoted content: which item to fetch, the ad server's line item and
 * creative, and who presents it.
 */
class ContentAdSource(private val ad: NativeCustomFormatAd) {
    fun contentId(): String? = ad.getAssetText("ContentID")

    /**
     * A missing asset comes back as an empty string rather than null, here and in creativeId.
     */
    fun lineItemId(): String = ad.getAssetText("LineItemID").orEmpty()

    fun creativeId(): String = ad.getAssetText("CreativeID").orEmpty()

    fun filter(): String? = ad.getAssetText("Filter")

    fun lang(): String? = ad.getAssetText("Lang")

    fun sectionId(): String? = ad.getAssetText("SectionID")

    fun advertiserName(): String? = ad.getAssetText("AdvertiserName")

    /** A URL (the author's page) or a Flipboard username. */
    fun presentedBy(): String? = ad.getAssetText("Presentedby")

    /** True only for the exact text "1". */
    val brandSafetyAd: Boolean = ad.getAssetText("brand_safety") == "1"
}
