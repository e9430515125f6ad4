/*
 * Reads one native custom-format ad's assets by fixed names, and each getter asks the ad again on
 * every call. Text assets come from getAssetText and the two logos come from getImage.
 */
package app.ads

import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeCustomFormatAd

/**
 * Ad assets reader for a promoted storyboard: which storyboard to fetch, the ad server's line
 * item and creative, and the sponsor shown with it.
 */
class StoryboardAdSource(private val ad: NativeCustomFormatAd) {
    fun storyboardId(): String? = ad.getAssetText("StoryboardID")

    /**
     * A missing ID gives an empty string, not null; creativeId does the same.
     */
    fun lineItemId(): String = ad.getAssetText("LineItemID").orEmpty()

    fun creativeId(): String = ad.getAssetText("CreativeID").orEmpty()

    fun filter(): String? = ad.getAssetText("Filter")

    fun lang(): String? = ad.getAssetText("Lang")

    fun sectionId(): String? = ad.getAssetText("SectionID")

    fun sponsoredBy(): String? = ad.getAssetText("SponsoredBy")

    fun sponsorUrl(): String? = ad.getAssetText("SponsorURL")

    fun sponsoredByBrand(): String? = ad.getAssetText("SponsoredByBrand")

    /** Whether a tap on the sponsor opens its URL outside the app ("1"). */
    fun sponsoredUrlClickout(): Boolean = ad.getAssetText("SponsoredURLClickout") == "1"

    /**
     * Null when the ad carries no image under this name; the light-mode logo works the same way.
     */
    fun logoDarkMode(): NativeAd.Image? = ad.getImage("LogoDarkMode")

    fun logoLightMode(): NativeAd.Image? = ad.getImage("LogoLightMode")
}
