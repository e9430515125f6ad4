package nativeads

import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.NativeCustomFormatAd

/** The media (image or video) of a custom format ad, or null when the ad has none. */
fun mediaContentOf(ad: NativeCustomFormatAd): MediaContent? = ad.mediaContent
