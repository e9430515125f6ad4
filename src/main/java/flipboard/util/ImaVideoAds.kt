/*
 * Builds the IMA preroll ad tag URL and creates the Media3 IMA ads loader. buildPrerollUri starts
 * from the configured tag and merges its existing cust_params with item, section, VAST and
 * targeting keys. It then sets the description, ad unit and consent parameters before parsing the
 * result into a Uri. createAdsLoader wires the caller's event and error listeners into an
 * ImaAdsLoader whose SDK language follows the device locale.
 */
package flipboard.util

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import android.content.Context
import android.net.Uri
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdUnitOverrides
import flipboard.service.ConfigHolder
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.math.UrlUtils
import ads.reporting.AdHelper
import ads.reporting.BrandSafetyTargetingKeys
import androidx.media3.exoplayer.ima.ImaAdsLoader
import java.util.Locale
import app.consent.ConsentState

object ImaVideoAds {

    private val logger = FlipLog.getOrCreateLog("ima_video_helper")

    fun buildPrerollUri(section: Section, feedItem: FeedItem, ad: Ad?, brandSafetyTargetingKeys: BrandSafetyTargetingKeys?): Uri? {
        if (logger.isEnabled) {
            logger.d("Preroll video tag [before]: ${ConfigHolder.instance.prerollVideoAdTag}")
        }
        // A missing or unparsable configured tag gives null, so no preroll URL is produced.
        val prerollTag = ConfigHolder.instance.prerollVideoAdTag.toHttpUrlOrNull() ?: return null
        val adTag = prerollTag.newBuilder()

        // Start from the custom params already present in the tag
        val params = mutableMapOf<String, String>()
        // The tag's cust_params value is decoded into a list of key=value pairs joined by "&",
        // e.g. "a=1&b" gives a=1 and b.
        val paramString = UrlUtils.decodeUrlQuietly(prerollTag.queryParameter("cust_params"))
        paramString?.split("&")?.forEach {
            if (it.isEmpty()) return@forEach
            val split = it.split("=")
            // A pair without "=" gets an empty value; keys set later overwrite
            // those from the tag.
            params[split[0]] = split.getOrElse(1) { "" }
        }

        // Add our ad-keys
        feedItem.partnerID?.let { params["publisher_id"] = it }
        // The duration is sent as its bucket label rather than as a number, e.g. 200 gives "m" and
        // 1200 gives "lf".
        feedItem.duration.let { params["video_duration"] = durationBucket(it) }
        params["section_id"] = section.sectionId
        params["topics"] = feedItem.relatedTopicTags.joinToString(",")

        if (ad != null && ad.isVast) {
            // The override, when set, takes precedence over the ad's own FLCPM.
            val flcpm = AdUnitOverrides.flcpmOverride2 ?: ad.flcpm
            flcpm?.let { params["FLCPM"] = it }
            ad.item?.let { item -> item.vastCDNKey?.let { cdnKey -> params["vastCDNKey"] = cdnKey } }
        }
        val targetingParams = AdHelper.buildAdTargetingParams(section.isAdsEnabled, FlipboardManager.instance().isTvDevice, 0, true, AdHelper.findGamAdUnit(section), brandSafetyTargetingKeys, ad)

        // Collection values are comma-joined, e.g. listOf("a", "b") becomes "a,b", and other
        // values use toString. These keys overwrite any keys of the same name set above.
        for ((key, value) in targetingParams) {
            if (value is Collection<*>) {
                params[key] = value.joinToString(",")
                continue
            }
            params[key] = value.toString()
        }

        // Add params to ad-tag
        fun formatEntry(it: Map.Entry<String, String>) = "${it.key}=${it.value}"
        // Entries are joined raw as k=v&k=v into one value. setQueryParameter replaces the tag's
        // old cust_params and encodes the whole string as a single parameter.
        adTag.setQueryParameter("cust_params", params.entries.joinToString("&", transform = ::formatEntry))

        // Update description url
        val descriptionUrlKey = "description_url"
        // Only a placeholder description_url is replaced, using the item's source URL, or the
        // placeholder itself when that URL is null. Any other value stays untouched.
        prerollTag.queryParameter(descriptionUrlKey)?.let { descriptionUrl ->
            if (descriptionUrl == "[placeholder]") {
                adTag.setQueryParameter(descriptionUrlKey, feedItem.sourceURL ?: descriptionUrl)
            }
        }

        // Override the ad unit id when an override is set
        AdUnitOverrides.prerollUnitIdOverride2?.let { adTag.setQueryParameter("iu", it) }

        ConsentState.usPrivacy?.let {
            adTag.setQueryParameter("us_privacy", it)
        }
        // When no NPA consent is stored, npa=1 is sent to request non-personalized ads.
        if (ConsentState.npaConsent == null) adTag.setQueryParameter("npa", "1")

        val finalTag = adTag.toString()
        if (logger.isEnabled) {
            logger.d("Preroll video tag [after] : $finalTag")
        }

        return Uri.parse(finalTag)
    }

    fun createAdsLoader(context: Context, adEventListener: AdEvent.AdEventListener, adErrorListener: AdErrorEvent.AdErrorListener) = run {
        // The IMA SDK language is set from the device's default locale, and both listeners are
        // registered on the returned ImaAdsLoader.
        val sdkFactory = ImaSdkFactory.getInstance()
        val imaSdkSettings = sdkFactory.createImaSdkSettings().apply {
            language = Locale.getDefault().language
        }

        ImaAdsLoader.Builder(context).apply {
            setImaSdkSettings(imaSdkSettings)
            setAdEventListener(adEventListener)
            setAdErrorListener(adErrorListener)
        }.build()
    }

    // Maps a video duration to a size bucket label
    private fun durationBucket(duration: Long) = when (duration) {
        in 0..60 -> "xs"
        in 61..180 -> "s"
        in 181..420 -> "m"
        in 421..720 -> "l"
        in 721..1199 -> "xl"
        else -> "lf"
    }
}
