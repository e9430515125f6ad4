/*
 * Feeds push messages straight into the app's messaging service and inspects the notification it
 * posts, through the shadow notification manager. The receive helper builds a message with a fixed
 * alert text, an action URL and an ignoreUid flag, and adds any extra keys it is given. It then
 * calls onMessageReceived and pumps the main looper until a notification appears. The tests read
 * the notification's text, and the first one also replays the notification's content intent
 * through the URL-handling activity to see which section it starts.
 */
package flipboard.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import flipboard.activities.SectionActivity
import flipboard.service.FlipboardUrlHandler
import flipboard.start.LocalServerApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A push message received by the app's messaging service shows a notification whose tap opens the message's section. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PushNotificationTest {
    /** Hands the app's messaging service a push of [data] (beside the message's text and target) and waits for the notification that it shows. */
    private fun receive(vararg data: Pair<String, String>): Notification {
        val app = RuntimeEnvironment.getApplication()
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val service = Robolectric.buildService(FlipboardMessagingService::class.java).create().get()
        val message = RemoteMessage.Builder("sender@fcm.googleapis.com")
            .addData("alert", "New stories in Technology")
            .addData("ignoreUid", "true")
            .addData("actionURL", "flipboard://showsection/flipboard/topic%252Ftechnology")
        // The extra pairs go in after the fixed keys, on the same builder.
        data.forEach { (key, value) -> message.addData(key, value) }
        service.onMessageReceived(message.build())

        // Posting can depend on work that finishes later, so the loop idles the main looper and
        // sleeps in 20 ms steps. The assertion inside fails the test once ten seconds pass with no
        // notification.
        val end = System.currentTimeMillis() + 10_000
        while (manager.allNotifications.isEmpty()) {
            assertTrue("no notification was shown", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // single() also fails if the message produced more than one notification.
        return manager.allNotifications.single()
    }

    @Test
    fun pushMessageShowsANotificationThatOpensItsTarget() {
        val notification = receive()
        assertEquals("New stories in Technology", notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())

        // The last intent saved in the content PendingIntent is the one a tap would send.
        val tap = shadowOf(notification.contentIntent).savedIntents.last()
        assertEquals(FlipboardUrlHandler::class.java.name, tap.component?.className)
        // Setting up the handler activity and idling the looper lets it act on the link; the next
        // activity it starts is where the tap lands.
        val handler = Robolectric.buildActivity(FlipboardUrlHandler::class.java, tap).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(handler).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, opened.component?.className)
        // The action URL's %252F arrives as %2F in the section id, so one level of
        // percent-encoding is undone on the way to the section screen.
        assertEquals("flipboard/topic%2Ftechnology", opened.getStringExtra("extra_section_id"))
    }

    @Test
    fun pushWhosePictureCannotLoadStillShowsItsText() {
        // The picture URL points at a path on the local server that the test names as unloadable.
        // The check shows the notification is still posted with its text.
        val notification = receive("largeImage" to "http://127.0.0.1:" + LocalServerApplication.current!!.port() + "/images/missing.png")
        assertEquals("New stories in Technology", notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
    }
}
