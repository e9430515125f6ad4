package app.ads

import com.google.android.gms.ads.nativead.NativeCustomFormatAd

/**
 * Ad assets reader for hide ad update.
 */
class NativeHideInfo(ad: NativeCustomFormatAd) {

    /**
     * Text of the "Hide" asset
     */
    val hideText = ad.getAssetText("Hide")

    /**
     * Left empty so extensions can be declared on the companion.
     */
    companion object
}
