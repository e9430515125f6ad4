/*
 * Turns the platform's activity lifecycle callbacks into an Rx stream of resume and pause events,
 * with one object for the whole process. Only those two callbacks emit, and the other callbacks
 * are left empty.
 */
package app.rx

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.reactivex.rxjava3.core.Observable

/**
 * Resume and pause events of every activity of the app. The Application registers it once, at
 * start, with [register].
 */
object ActivityEvents : Application.ActivityLifecycleCallbacks {

    sealed class Event(val activity: Activity) {
        class Resumed(activity: Activity) : Event(activity)
        class Paused(activity: Activity) : Event(activity)

        /**
         * Lets a subscriber tell the two kinds apart without a type check.
         */
        val isResumed: Boolean
            get() = this is Resumed
    }

    private val subject = EventSubject<Event>()
    private var registered = false

    @JvmStatic
    fun register(application: Application) {
        // The flag makes repeat calls do nothing, so the callbacks are registered once per
        // process.
        if (!registered) {
            registered = true
            application.registerActivityLifecycleCallbacks(this)
        }
    }

    /** The events from now on. */
    @JvmStatic
    fun events(): Observable<Event> = subject.events()

    /**
     * Returns the same stream as events, under a second name.
     */
    @JvmStatic
    fun lifecycleEvents(): Observable<Event> = events()

    override fun onActivityResumed(activity: Activity) {
        subject.emit(Event.Resumed(activity))
    }

    override fun onActivityPaused(activity: Activity) {
        subject.emit(Event.Paused(activity))
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
