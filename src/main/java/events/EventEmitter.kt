/*
 * Wraps one EventSubject: emit pushes an event into it and events exposes its stream, so both
 * sides of the emitter share that single subject.
 */
package events

import app.rx.EventSubject
import io.reactivex.rxjava3.core.Observable

/**
 * Sends typed events ([E], each carrying a [T] type) to whoever listens to [events]; an event
 * reaches only the listeners subscribed when it is emitted.
 */
class EventEmitter<E : EventEmitter.Event<T>, T : Any> {

    /** One event, of kind [type]. */
    open class Event<T : Any>(val type: T)

    private val subject = EventSubject<E>()

    fun emit(event: E) {
        subject.emit(event)
    }

    fun events(): Observable<E> = subject.events()
}
