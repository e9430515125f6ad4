package ads

import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.NativeCustomFormatAd

/** Helpers for the ad server's native custom-format ads. */
object NativeAdUtils {
    /** The ad's video or image media, or null when the format has none. */
    @JvmStatic
    fun getMediaContent(ad: NativeCustomFormatAd): MediaContent? = ad.mediaContent
}
