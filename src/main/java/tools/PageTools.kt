package tools

import android.content.Context
import app.math.DisplayUtils
import app.math.observeOnMain
import app.math.subscribeOnIo
import io.reactivex.rxjava3.core.Observable

/** The width of the device's screen in pixels. */
fun screenWidth(): Int = DisplayUtils.screenWidth()

/** The height of the screen that [context] shows on, in pixels. */
fun screenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

/** [px] pixels in density-independent pixels of [context]'s screen. */
fun pxToDp(px: Int, context: Context): Int = DisplayUtils.pxToDp(px, context)

/** Delivers this stream's events on the main (UI) thread. */
fun <T : Any> Observable<T>.observeOnMainThread(): Observable<T> = observeOnMain()

/** Subscribes to this stream on a background (I/O) thread. */
fun <T : Any> Observable<T>.subscribeInBackground(): Observable<T> = subscribeOnIo()
