package app.rx

import io.reactivex.rxjava3.core.Observable

/**
 * Something with a lifecycle (a fragment, a sheet) that publishes its lifecycle events, so that
 * streams can be bound to it.
 */
interface LifecycleProvider<E : Any> {
    fun lifecycleEvents(): Observable<E>
}
