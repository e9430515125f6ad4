package app.rx

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.reactivex.rxjava3.core.Observable

/**
 * Tells when the app as a whole goes to the foreground (its first activity starts) or to the
 * background (its last started activity stops). The Application registers it once, at start,
 * with [register].
 */
object AppStateTracker : Application.ActivityLifecycleCallbacks {

    sealed class Event {
        object Foreground : Event()
        object Background : Event()
    }

    private val subject = EventSubject<Event>()
    private var registered = false
    private var startedActivities = 0
    private var changingConfiguration = false

    @JvmStatic
    fun register(application: Application) {
        if (!registered) {
            registered = true
            application.registerActivityLifecycleCallbacks(this)
        }
    }

    /** Foreground and background changes from now on. */
    @JvmStatic
    fun getEvents(): Observable<Event> = subject.events()

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
        if (startedActivities == 1 && !changingConfiguration) subject.emit(Event.Foreground)
        changingConfiguration = false
    }

    override fun onActivityStopped(activity: Activity) {
        if (startedActivities == 0) return
        startedActivities--
        // A configuration change stops the activity only to start its replacement at once; that
        // is not the app going to the background.
        if (startedActivities == 0) {
            changingConfiguration = activity.isChangingConfigurations
            if (!changingConfiguration) subject.emit(Event.Background)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
