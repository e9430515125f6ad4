package app.ads2

import flipboard.service.AdManager

/**
 * Passes any upstream failure to the collection ad emitter unchanged.
 */
class CollectionErrorForwarder internal constructor(private val emmiter: wd.e_2<AdManager.PendingAd>) : cd.e_2<Throwable> {
    public override fun accept(t: Throwable) {
        emmiter.onError(t)
    }
}
