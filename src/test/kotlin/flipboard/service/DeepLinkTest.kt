/*
 * Sends links through FlipboardUrlHandler and checks where they lead. A showsection link and a
 * site web link each start SectionActivity, whose section then fills with a story from the server;
 * a bare openurl link falls back to the launch screen. An invite builds a chooser whose chosen
 * target reaches InviteBroadcastReceiver and is logged as a usage event. Each handler is built
 * with setup(), and the main looper is idled so its posted work runs before
 * shadowOf(handler).nextStartedActivity is read; waitUntil from ScreenTest polls for the loaded
 * stories.
 */
package flipboard.service

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.core.content.IntentCompat
import app.di.AppModule
import app.feed.data.BranchDeepLinkProperties
import flipboard.activities.LaunchActivity
import flipboard.activities.SectionActivity
import flipboard.receivers.InviteBroadcastReceiver
import flipboard.toolbox.usage.UsageEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import flipboard.start.ScreenTest

/**
 * A flipboard://showsection link opens that section's screen, which loads the section's stories from the server;
 * so does a web link of the app's site, which the server resolves to its section.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DeepLinkTest : ScreenTest() {
    @Test
    fun showSectionLinkOpensTheSection() {
        // The section id is percent-encoded twice in the link (%252F). After one decode it reads
        // flipboard/topic%2Ftechnology, the id that openedSection asserts below.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showsection/flipboard/topic%252Ftechnology?title=Technology"))
        val handler = Robolectric.buildActivity(FlipboardUrlHandler::class.java, link).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(handler.isFinishing)
        val next = openedSection(handler, "flipboard/topic%2Ftechnology")

        Robolectric.buildActivity(SectionActivity::class.java, next).setup()
        // The wait reads the items of the section that the user returns for this id, so it passes
        // only once the started screen's load has put the expected story there.
        val section = FlipboardManager.instance.user.getSectionById("flipboard/topic%2Ftechnology")
        waitUntil("the section's stories") { section.items.any { it.title == "A battery that charges in five minutes" } }
    }

    @Test
    fun aWebLinkOfTheSiteOpensTheLinkedSection() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://flipboard.com/topic/technology")).addCategory(Intent.CATEGORY_BROWSABLE)
        // Resolving through the package manager first shows that the manifest routes a browsable
        // https link of the site to FlipboardUrlHandler, not only that the handler copes with one.
        val resolved = RuntimeEnvironment.getApplication().packageManager.resolveActivity(link, 0)
        assertEquals(FlipboardUrlHandler::class.java.name, resolved?.activityInfo?.name)
        val handler = Robolectric.buildActivity(FlipboardUrlHandler::class.java, link).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(handler).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, next.component?.className)

        Robolectric.buildActivity(SectionActivity::class.java, next).setup()
        // The id is taken from the extra that the handler put on the intent, because the handler
        // resolved the web path to it. The title check then shows that the resolved section's
        // title was loaded too.
        val section = FlipboardManager.instance.user.getSectionById(next.getStringExtra("extra_section_id"))
        waitUntil("the linked section's stories") { section.items.any { it.title == "A battery that charges in five minutes" } }
        assertEquals("Technology", section.title)
    }

    @Test
    fun anOpenUrlLinkWithoutItsUrlOpensTheHome() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://openurl"))
        val handler = Robolectric.buildActivity(FlipboardUrlHandler::class.java, link).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(handler.isFinishing)
        // createIntent is used only for its component; the extras of the started intent are not
        // compared.
        val home = LaunchActivity.createIntent(handler, "external_link").component
        assertEquals(home, shadowOf(handler).nextStartedActivity?.component)
    }

    /** An invite through the app's Branch helper (the one that the graph provides) opens the share chooser, and the pick is logged. */
    @Test
    fun anInviteOpensTheChooserAndItsPickIsLogged() {
        val app = RuntimeEnvironment.getApplication()
        val properties = BranchDeepLinkProperties("flipboard/topic%2Ftechnology", "Technology", "flipboard/user%2F1001", "1001", "Rita Reader", null)
        // The module's provider is called directly, so the test uses the same helper the app's
        // graph would hand out.
        val chooser = AppModule.provideBranchInstance().createLinkIntent(app, "https://flip.example/t", properties)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share intent under EXTRA_INTENT, and the shared text must end with
        // the link passed in.
        val share = IntentCompat.getParcelableExtra(chooser, Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://flip.example/t"))

        val logged = mutableListOf<UsageEvent>()
        // The subscription starts before the broadcast is sent, so the event is caught. Disposing
        // it afterwards stops the list from collecting events of later tests.
        val watch = UsageEvent.usageManager.eventBus.subscribe { logged += it }
        // picked carries the chosen component as the system's chooser callback does.
        // FLAG_NO_CREATE makes getBroadcast return null unless a PendingIntent with this request
        // code and receiver intent already exists, so the !! also checks that createLinkIntent
        // registered it.
        val picked = Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName("com.example.chat", "com.example.chat.Share"))
        // The system hands the pick to the broadcast that the chooser was given (its IntentSender).
        PendingIntent.getBroadcast(app, 100110, Intent(app, InviteBroadcastReceiver::class.java), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
            .send(app, 0, picked)
        // Idling delivers the broadcast to InviteBroadcastReceiver before the logged events are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        watch.dispose()
        // target_id is expected to hold the package of the chosen component, not its class name.
        assertTrue(logged.any { it.event_action == UsageEvent.EventAction.create_invite_link && it.event_data?.get("target_id") == "com.example.chat" })
    }
}
