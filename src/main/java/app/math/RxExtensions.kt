/*
 * Kotlin extension and top-level forms of the RxUtils threading helpers, built on the same
 * BackgroundSchedulers and UiSchedulers sources. @file:JvmName makes Java see them as static
 * methods of RxExtensions. The Of-suffixed JVM names keep the top-level functions from clashing
 * with the extensions that compile to the same static signature.
 */
@file:JvmName("RxExtensions")

package app.math

import app.rx.BackgroundSchedulers
import app.rx.UiSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/** Does the upstream work on the IO scheduler. */
fun <T : Any> Observable<T>.subscribeOnIo(): Observable<T> = subscribeOn(BackgroundSchedulers.io())

/**
 * subscribeOn moves subscription work, so it takes effect wherever it sits in the chain; the one
 * nearest the source wins.
 */
fun <T : Any> Single<T>.subscribeOnIo(): Single<T> = subscribeOn(BackgroundSchedulers.io())

fun <T : Any> Maybe<T>.subscribeOnIo(): Maybe<T> = subscribeOn(BackgroundSchedulers.io())

fun Completable.subscribeOnIo(): Completable = subscribeOn(BackgroundSchedulers.io())

/** [source] with its upstream work on the IO scheduler. */
@JvmName("subscribeOnIoOf")
fun <T : Any> subscribeOnIo(source: Observable<T>): Observable<T> = source.subscribeOnIo()

/** Delivers the events on the main thread. */
fun <T : Any> Observable<T>.observeOnMain(): Observable<T> = observeOn(UiSchedulers.main())

/**
 * observeOn only affects the operators and subscribers after it; upstream work keeps its own
 * thread.
 */
fun <T : Any> Single<T>.observeOnMain(): Single<T> = observeOn(UiSchedulers.main())

fun <T : Any> Maybe<T>.observeOnMain(): Maybe<T> = observeOn(UiSchedulers.main())

/**
 * Completion or error is delivered on the main thread, since a Completable has no item to move.
 */
fun Completable.observeOnMain(): Completable = observeOn(UiSchedulers.main())

/** [source] with its events delivered on the main thread. */
@JvmName("observeOnMainOf")
fun <T : Any> observeOnMain(source: Observable<T>): Observable<T> = source.observeOnMain()

/** Delivers the events on the main thread. */
fun <T : Any> Observable<T>.observeMain(): Observable<T> = observeOnMain()

/** Moves the following steps onto the IO scheduler (for blocking work chained after this). */
fun <T : Any> Observable<T>.io(): Observable<T> = observeOn(BackgroundSchedulers.io())

/** Work on the IO scheduler, results on the main thread. */
fun <T : Any> Observable<T>.applySchedulers(): Observable<T> = subscribeOnIo().observeOnMain()

/** The default threading for work that needs no main thread: subscribed on the io scheduler. */
fun <T : Any> Observable<T>.applyDefaults(): Observable<T> = subscribeOnIo()

/**
 * Single version: the success or error value arrives on the main thread after the work ran on IO.
 */
fun <T : Any> Single<T>.applySchedulers(): Single<T> = subscribeOnIo().observeOnMain()

/** This stream seen only as an Observable: callers can't reach the subject or source behind it. */
fun <T : Any> Observable<T>.asObservable(): Observable<T> = hide()
