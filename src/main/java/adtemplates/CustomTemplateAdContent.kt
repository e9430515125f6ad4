/*
 * Reads named assets from a custom-format ad. Several getters try a second asset name when the
 * first is missing or blank.
 */
package adtemplates

import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeCustomFormatAd

/**
 * Ad assets reader for the unified custom template (an article-style ad): its texts, the page it
 * links to, its main image and the advertiser's image. Blank texts read as null.
 */
class CustomTemplateAdContent(private val ad: NativeCustomFormatAd) {

    /**
     * Whitespace-only text also reads as null, so the fallback names below are tried in that case
     * as well.
     */
    private fun text(name: String): String? = ad.getText(name)?.toString()?.takeIf { it.isNotBlank() }

    fun headline(): String? = text("Headline")

    fun body(): String? = text("Body")

    fun advertiser(): String? = text("Advertiser") ?: text("AdvertiserName")

    fun callToAction(): String? = text("CallToAction") ?: text("Calltoaction")

    /** The page the ad opens. */
    fun sourceUrl(): String? = text("SourceURL") ?: text("click_url")

    /** True only for the exact text "1". */
    fun isBrandSafe(): Boolean = text("brand_safety") == "1"

    fun image(): NativeAd.Image? = ad.getImage("Image")

    /**
     * Images have no blank check. A missing AuthorImage falls back to Logo, and a present one is
     * used as it is.
     */
    fun authorImage(): NativeAd.Image? = ad.getImage("AuthorImage") ?: ad.getImage("Logo")
}
