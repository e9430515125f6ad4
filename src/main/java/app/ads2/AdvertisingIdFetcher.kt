/*
 * Maps any request to a one-character flag from the device's advertising-ID info: "1" when
 * limit-ad-tracking is on, "0" when off, and an Optional2 holding null when no ID is reported or
 * the lookup throws.
 */
package app.ads2

import app.rx.Optional2
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import flipboard.service.FlipboardManager

object AdvertisingIdFetcher : io.reactivex.rxjava3.functions.Function<Int, Optional2<String>> {
    public override fun apply(requestCode: Int): Optional2<String> {
        try {
            var adInfo: AdvertisingIdClient.Info = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.applicationContext)
            if (adInfo.getId() != null) {
                return Optional2(if (adInfo.isLimitAdTrackingEnabled()) "1" else "0")
            } else {
                return Optional2(null as String?)
            }
        } catch (ex: Exception) {
            return Optional2(null as String?)
        }
    }
}
