/*
 * Reads a custom-format native ad's tag text and brand-safety flag.
 */
package app.ads

import com.google.android.gms.ads.nativead.NativeCustomFormatAd

class CeltraAdInfo(ad: NativeCustomFormatAd) {

    val celtraTag = ad.getAssetText("CeltraTag")

    val brandSafe = ad.getAssetText("brand_safety") == "1"

    companion object
}
