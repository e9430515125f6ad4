/*
 * Wraps a serialized PublishSubject for one kind of action and exposes it only as a plain
 * Observable. Producers call emit or onNext, and subscribers get only the actions sent after they
 * subscribe.
 */
package events

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

/**
 * A hot stream of actions of one kind, each tagged with its [Action.type] (an item hidden, a source
 * muted ...). Actions go to everyone subscribed at that moment; nothing is replayed. Emitting is
 * thread-safe.
 */
class ActionSubject<A : ActionSubject.Action<T>, T> {
    /**
     * toSerialized makes onNext calls from several threads reach subscribers one at a time.
     */
    private val subject: Subject<A> = PublishSubject.create<A>().toSerialized()

    /** Sends [action] to the current subscribers. */
    fun emit(action: A) {
        subject.onNext(action)
    }

    /**
     * onNext is another name for emit.
     */
    fun onNext(action: A) = emit(action)

    /** The actions emitted from now on. */
    fun asObservable(): Observable<A> = subject.hide()

    /** An action of the stream, and what kind of action it is. */
    open class Action<T>(val type: T)
}
