package app.ads2

import flipboard.service.AdManager

/**
 * Passes any upstream failure to the content ad emitter unchanged.
 */
class ContentErrorForwarder internal constructor(private val emitter: wd.e_2<AdManager.PendingAd>) : cd.e_2<Throwable> {
    public override fun accept(t: Throwable) {
        emitter.onError(t)
    }
}
