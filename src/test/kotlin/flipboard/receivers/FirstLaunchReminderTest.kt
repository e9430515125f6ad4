/*
 * Checks the first-launch reminder end to end. The receiver is declared in the manifest. Taking
 * the first-launch cover through its whole lifecycle schedules an alarm whose pending intent
 * targets that receiver. Firing the alarm posts a notification with the reminder title. The local
 * waitFor polls a getter while idling the main looper and returns the last value even on timeout,
 * so the caller's non-null unwrap or single() reports the failure.
 */
package flipboard.receivers

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.os.Looper
import app.ads2.Navigation
import app.math.AnalyticsSession
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Leaving the first-launch cover schedules the reminder; when its alarm fires, the reminder notification shows. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FirstLaunchReminderTest {
    /**
     * Returns the first value that satisfies done, or the last value read once ten seconds have
     * passed; it never throws on timeout itself.
     */
    private fun <T> waitFor(get: () -> T, done: (T) -> Boolean): T {
        val end = System.currentTimeMillis() + 10_000
        var value = get()
        while (!done(value) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
            value = get()
        }
        return value
    }

    @Test
    fun theReminderAlarmShowsItsNotification() {
        val app = RuntimeEnvironment.getApplication()
        // AnalyticsSession counts the resumed activities in statics that Robolectric carries over from
        // the JVM's earlier tests (counted on their Application): start it afresh on this one.
        for ((name, value) in listOf("registered" to false, "startedActivities" to 0, "resumedActivities" to 0)) {
            // The fields are static, so each is made accessible and set with a null receiver.
            AnalyticsSession::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
        val receiver = ComponentName(app, FirstLaunchReminderReceiver::class.java)
        // getReceiverInfo throws NameNotFoundException for a component that is not declared, so
        // this also proves the receiver is in the manifest.
        assertEquals(receiver.className, app.packageManager.getReceiverInfo(receiver, 0).name)

        val intent = Navigation.createFirstLaunchIntent(app, "firstlaunch")
        // The cover is taken through pause, stop and destroy, because leaving it is what the test
        // expects to schedule the reminder.
        Robolectric.buildActivity(FirstLaunchCoverActivity::class.java, intent).setup().pause().stop().destroy()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The !! fails the test if no alarm was scheduled within the wait.
        val alarm = waitFor({ alarms.peekNextScheduledAlarm() }) { it != null }!!
        // The alarm's pending intent must target the reminder receiver specifically, not just any
        // receiver.
        assertEquals(receiver, shadowOf(alarm.operation).savedIntent.component)

        // Firing delivers the alarm's pending intent to the receiver. The notification is then
        // polled for, because posting can take further looper turns.
        alarms.fireAlarm(alarm)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // single() fails when there are no notifications or more than one.
        val shown = waitFor({ notifications.allNotifications }) { it.isNotEmpty() }.single()
        assertEquals(app.getString(R.string.first_launch_reminder_title), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }
}
