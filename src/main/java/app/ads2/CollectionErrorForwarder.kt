/*
 * Passes any upstream failure into the emitter subject so the collection-ad request ends with that
 * error.
 */
package app.ads2

import flipboard.service.AdManager

class CollectionErrorForwarder internal constructor(private val emmiter: io.reactivex.rxjava3.subjects.Subject<AdManager.PendingAd>) : io.reactivex.rxjava3.functions.Consumer<Throwable> {
    public override fun accept(t: Throwable) {
        emmiter.onError(t)
    }
}
