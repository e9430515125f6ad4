/*
 * Passes an Amazon TAM bid result to an RxJava emitter as exactly one map of custom parameters,
 * then completes the stream. Success emits the response's default display custom params. Failure
 * logs the error message and emits an empty map, so subscribers see a failed bid as having no
 * parameters rather than as a stream error.
 */
package app.ads2

import io.reactivex.rxjava3.core.ObservableEmitter
import android.util.Log
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import flipboard.service.AdManager
import flipboard.util.FlipLog

class AmazonTamCallback internal constructor(
        private val emitter: ObservableEmitter<Map<String, Any>>
) : DTBAdCallback {
    override fun onSuccess(adResponse: DTBAdResponse) {
        val customParams = adResponse.defaultDisplayAdsRequestCustomParams
        val log = AdManager.log
        if (log.isEnabled()) {
            Log.d(if (log === FlipLog.DEFAULT) FlipLog.baseTag() else FlipLog.baseTag() + ": " + log.name(),
                    "Amazon TAM request loaded, custom parameters: ${
                        customParams.entries.joinToString(transform = {"${it.key}=${it.value}"})}")
        }
        emitter.onNext(customParams)
        emitter.onComplete()
    }

    override fun onFailure(adError: AdError) {
        val log = AdManager.log
        if (log.isEnabled()) {
            Log.d(if (log === FlipLog.DEFAULT) FlipLog.baseTag() else FlipLog.baseTag() + ": " + log.name(),
                    "Amazon TAM request failed, error: ${adError.message}")
        }
        emitter.onNext(emptyMap())
        emitter.onComplete()
    }

}
