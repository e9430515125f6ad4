/*
 * Returns an asset's text, or null when it is missing or blank.
 */
package app.ads

import com.google.android.gms.ads.nativead.NativeCustomFormatAd

fun NativeCustomFormatAd.getAssetText(assetName: String): String? = run {
    (this.getText(assetName)?.toString()?.takeIf { it.isNotBlank() })
}
