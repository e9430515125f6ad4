package app.rx

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

/**
 * A hot event bus: values emitted go to everyone subscribed at that moment (nothing is replayed
 * to later subscribers). Emitting is thread-safe. It is itself an Observable of its events, so it
 * can be passed wherever a stream is expected; [events] (and its other names) give the stream
 * without the emitting side.
 */
class EventSubject<T : Any> : Observable<T>() {
    private val subject: Subject<T> = PublishSubject.create<T>().toSerialized()

    /** Sends [event] to the current subscribers. */
    fun emit(event: T) {
        subject.onNext(event)
    }

    fun post(event: T) = emit(event)

    fun accept(event: T) = emit(event)

    fun onNext(event: T) = emit(event)

    fun add(event: T) = emit(event)

    fun enqueue(event: T) = emit(event)

    /** The stream of events emitted from now on. */
    fun events(): Observable<T> = subject.hide()

    fun observe(): Observable<T> = events()

    fun observable(): Observable<T> = events()

    fun asObservable(): Observable<T> = events()

    override fun subscribeActual(observer: Observer<in T>) {
        subject.subscribe(observer)
    }
}
