/*
 * Getters that look up assets of one custom-format ad by name on each call. The exception is
 * brandSafetyAd, which is read once when the object is built.
 */
package app.ads

import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeCustomFormatAd

/**
 * Ad assets reader for a promoted collection: which collection to fetch (and how to filter it),
 * the ad server's line item and creative, and how the collection is presented.
 */
class CollectionAdSource(private val ad: NativeCustomFormatAd) {
    fun collectionId(): String? = ad.getAssetText("CollectionID")

    /**
     * The line item and creative ids become an empty string, never null, when the asset is
     * missing, whereas the other text getters pass null through.
     */
    fun lineItemId(): String = ad.getAssetText("LineItemID").orEmpty()

    fun creativeId(): String = ad.getAssetText("CreativeID").orEmpty()

    fun filter(): String? = ad.getAssetText("Filter")

    fun lang(): String? = ad.getAssetText("Lang")

    fun sectionId(): String? = ad.getAssetText("SectionID")

    fun advertiserName(): String? = ad.getAssetText("AdvertiserName")

    fun authorName(): String? = ad.getAssetText("AuthorName")

    fun presentedBy(): String? = ad.getAssetText("Presentedby")

    fun image(): NativeAd.Image? = ad.getImage("Image")

    /** True only for the exact text "1". */
    val brandSafetyAd: Boolean = ad.getAssetText("brand_safety") == "1"
}
