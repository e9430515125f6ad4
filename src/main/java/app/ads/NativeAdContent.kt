/*
 * Captures a custom-format native ad's text and image assets once, at construction. Blank text
 * assets read as null, and only a brand_safety value of exactly "1" marks the ad safe.
 */
package app.ads

import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeCustomFormatAd

/**
 * Ad assets reader.
 */
class NativeAdContent(ad: NativeCustomFormatAd) {

    val headline = ad.getAssetText("Headline")

    val body = ad.getAssetText("Body")

    val callToAction = ad.getAssetText("Calltoaction")

    val advertiser = ad.getAssetText("advertiser")

    val logo: NativeAd.Image? = ad.getImage("Logo")

    val brandSafe = ad.getAssetText("brand_safety") == "1"

    val clickUrl = ad.getAssetText("click_url")

    companion object
}
