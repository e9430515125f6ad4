/*
 * Counts started and resumed activities through application-level lifecycle callbacks, and turns
 * the count transitions into foreground and background signals on two hot streams. Registration is
 * lazy: every query or stream accessor calls ensureRegistered first, so lifecycle changes before
 * the first such call are not counted. post never registers. Both subjects are serialized publish
 * subjects, so subscribers receive only items posted after they subscribe, delivered one at a time
 * even when several threads post.
 */
package app.math

import android.app.Activity
import android.app.Application
import android.os.Bundle
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

/**
 * The app's session as the user sees it: whether the app is in the foreground, and a stream of
 * what happens to it. Activity callbacks are followed from the first use on, by registering on
 * the application; other parts of the app add their own events and messages with [post].
 *
 * [events] carries the lifecycle: [Event.Resumed] / [Event.Paused] for the app as a whole and
 * [LifecycleEvent] items for each activity. [messages] carries the session's notices, such as
 * [Message.Foregrounded] when the app comes back.
 */
object AnalyticsSession {

    /** The shared session (this object), for callers that go through an instance. */
    @JvmStatic
    val instance: AnalyticsSession
        get() = this

    /**
     * Items of the events stream. Item is open so that activity-specific events such as
     * LifecycleEvent can carry the activity they concern.
     */
    sealed class Event {
        /** The app came to the foreground (its first activity resumed). */
        object Resumed : Event()

        /** The app left the foreground (no activity is resumed any more). */
        object Paused : Event()

        /** An event about one activity of the app. */
        open class Item(val activity: Activity) : Event()
    }

    /**
     * Started and Stopped are posted for every activity, unlike Resumed and Paused, which mark
     * only the first resume and the last pause.
     */
    sealed class LifecycleEvent(activity: Activity) : Event.Item(activity) {
        class Started(activity: Activity) : LifecycleEvent(activity)
        class Stopped(activity: Activity) : LifecycleEvent(activity)
    }

    /**
     * Items of the messages stream, kept apart from events so that subscribers of one stream never
     * receive the other's items.
     */
    sealed class Message {
        /** The app came back to the foreground. */
        object Foregrounded : Message()

        /** The app went to the background. */
        object Backgrounded : Message()

        /** A share was started from [activity]. */
        class Share(val activity: Activity) : Message()

        /** Floating UI (popovers and the like) is asked to close. */
        object Dismissed : Message()
    }

    /** Shorthand access to the shared session, and its own event types. */
    object Sharing {
        /** The first run of the app's set-up finished; sent once per install through [post]. */
        object Completion : Event()

        /**
         * Each forwarder goes through the session's own method, so it registers the callbacks on
         * first use just as a direct call would.
         */
        @JvmStatic
        fun isActive(): Boolean = AnalyticsSession.isActive()

        @JvmStatic
        fun events(): Observable<Event> = AnalyticsSession.events()

        @JvmStatic
        fun messages(): Observable<Message> = AnalyticsSession.messages()
    }

    /**
     * toSerialized lets onNext be called from several threads while items are still delivered one
     * at a time; a plain PublishSubject requires that calls never overlap.
     */
    private val eventSubject: Subject<Event> = PublishSubject.create<Event>().toSerialized()
    private val messageSubject: Subject<Message> = PublishSubject.create<Message>().toSerialized()

    @Volatile
    private var startedActivities = 0

    @Volatile
    private var resumedActivities = 0

    /**
     * Set once the callbacks are added to the application, and checked by ensureRegistered so that
     * they are added only once.
     */
    @Volatile
    private var registered = false

    /** True while an activity of the app is started (visible). */
    @JvmStatic
    fun isInForeground(): Boolean {
        ensureRegistered()
        // During a switch between two activities the new one starts before the old one stops, so
        // the count goes 1, 2, 1 and the app never counts as in the background.
        return startedActivities > 0
    }

    /** True while an activity of the app is resumed (in front and taking input). */
    @JvmStatic
    fun isActive(): Boolean {
        ensureRegistered()
        return resumedActivities > 0
    }

    /**
     * Returns the subject itself as an Observable; a subscriber sees only events posted after it
     * subscribes.
     */
    @JvmStatic
    fun events(): Observable<Event> {
        ensureRegistered()
        return eventSubject
    }

    @JvmStatic
    fun messages(): Observable<Message> {
        ensureRegistered()
        return messageSubject
    }

    /** Same stream as [messages]. */
    @JvmStatic
    fun observe(): Observable<Message> = messages()

    /**
     * Posts go straight to the subject without registering; with no subscriber at that moment, the
     * item is dropped.
     */
    @JvmStatic
    fun post(event: Event) {
        eventSubject.onNext(event)
    }

    @JvmStatic
    fun post(message: Message) {
        messageSubject.onNext(message)
    }

    /**
     * Double-checked: the unlocked read skips the lock once registered, and the second check
     * inside the lock stops two threads that both saw false from registering the callbacks twice.
     */
    private fun ensureRegistered() {
        if (registered) return
        synchronized(this) {
            if (registered) return
            // Registration goes through the application, so every activity of the process is
            // reported, whichever caller first triggered it.
            val application = FlipboardManager.instance.getAppContext().applicationContext as Application
            application.registerActivityLifecycleCallbacks(LifecycleCallbacks)
            // Set only after the registration call returns, so if that call throws, registered
            // stays false and the next accessor tries again.
            registered = true
        }
    }

    private object LifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            // Example: the first activity starting moves the count from 0 to 1 and posts
            // Foregrounded before Started; a second activity starting moves it to 2 with no
            // Foregrounded.
            startedActivities++
            if (startedActivities == 1) {
                post(Message.Foregrounded)
            }
            post(LifecycleEvent.Started(activity))
        }

        override fun onActivityResumed(activity: Activity) {
            resumedActivities++
            if (resumedActivities == 1) {
                post(Event.Resumed)
            }
        }

        override fun onActivityPaused(activity: Activity) {
            // coerceAtLeast keeps the count at 0 when an activity that resumed before registration
            // pauses; that resume was never counted, and Paused is still posted in that case.
            resumedActivities = (resumedActivities - 1).coerceAtLeast(0)
            if (resumedActivities == 0) {
                // The old activity pauses before the new one resumes, so a switch between
                // activities briefly drops the count to 0 and posts Paused followed by Resumed.
                post(Event.Paused)
            }
        }

        override fun onActivityStopped(activity: Activity) {
            startedActivities = (startedActivities - 1).coerceAtLeast(0)
            // Stopped is posted before Backgrounded, the reverse of the start path, where
            // Foregrounded comes before Started.
            post(LifecycleEvent.Stopped(activity))
            if (startedActivities == 0) {
                post(Message.Backgrounded)
            }
        }

        /**
         * Creation, state saving and destruction leave the counts and both streams unchanged.
         */
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityDestroyed(activity: Activity) {
        }
    }
}
