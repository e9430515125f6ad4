package app.rx

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/** Subscribes to this stream on the IO scheduler. */
fun <T : Any> Observable<T>.ioThread(): Observable<T> = subscribeOn(BackgroundSchedulers.io())

/** Subscribes to this Single on the IO scheduler. */
fun <T : Any> Single<T>.ioThread(): Single<T> = subscribeOn(BackgroundSchedulers.io())

/** Delivers this stream's events on the main thread. */
fun <T : Any> Observable<T>.mainThread(): Observable<T> = observeOn(UiSchedulers.main())

/** Delivers this Single's result on the main thread. */
fun <T : Any> Single<T>.mainThread(): Single<T> = observeOn(UiSchedulers.main())

/** [source] with its events delivered on the main thread. */
fun <T : Any> scheduleOnMain(source: Observable<T>): Observable<T> = source.observeOn(UiSchedulers.main())
