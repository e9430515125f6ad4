/*
 * Forwards any upstream throwable to the emitter subject, ending the storyboard-ad request with
 * that error.
 */
package app.ads2

import flipboard.service.AdManager

class StoryboardErrorForwarder internal constructor(private val emitter: io.reactivex.rxjava3.subjects.Subject<AdManager.PendingAd>) : io.reactivex.rxjava3.functions.Consumer<Throwable> {
    public override fun accept(t: Throwable) {
        emitter.onError(t)
    }
}
