package app.rx

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Scheduler

/** The app's main-thread scheduler, under the names the callers use. */
object Schedulers {
    @JvmStatic
    fun main(): Scheduler = AndroidSchedulers.mainThread()

    @JvmStatic
    fun mainThread(): Scheduler = main()

    @JvmStatic
    fun getMainThread(): Scheduler = main()
}
