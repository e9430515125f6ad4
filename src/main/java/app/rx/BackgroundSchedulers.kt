package app.rx

import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers as RxSchedulers

/**
 * Schedulers for work kept off the main thread. Background work here is network and disk access,
 * so all names give RxJava's IO scheduler.
 */
object BackgroundSchedulers {
    @JvmStatic
    fun io(): Scheduler = RxSchedulers.io()

    @JvmStatic
    fun getIoScheduler(): Scheduler = io()

    @JvmStatic
    fun background(): Scheduler = io()
}
