package flipboard.service

import android.content.Intent
import android.net.Uri
import android.os.Looper
import flipboard.activities.SectionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * J8: a flipboard://showsection link opens that section's screen, which loads the section's stories from the server;
 * so does a web link of the app's site, which the server resolves to its section.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DeepLinkTest {
    @Test
    fun showSectionLinkOpensTheSection() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showsection/flipboard/topic%252Ftechnology?title=Technology"))
        val handler = Robolectric.buildActivity(FlipboardUrlHandler::class.java, link).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(handler.isFinishing)
        val next = shadowOf(handler).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, next.component?.className)
        assertEquals("flipboard/topic%2Ftechnology", next.getStringExtra("extra_section_id"))

        Robolectric.buildActivity(SectionActivity::class.java, next).setup()
        val section = FlipboardManager.instance.user.getSectionById("flipboard/topic%2Ftechnology")
        val end = System.currentTimeMillis() + 10_000
        while (section.items.none { it.title == "A battery that charges in five minutes" }) {
            assertTrue("the section's stories did not load: ${section.items.map { it.title }}", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    @Test
    fun aWebLinkOfTheSiteOpensTheLinkedSection() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://flipboard.com/topic/technology")).addCategory(Intent.CATEGORY_BROWSABLE)
        val resolved = RuntimeEnvironment.getApplication().packageManager.resolveActivity(link, 0)
        assertEquals(FlipboardUrlHandler::class.java.name, resolved?.activityInfo?.name)
        val handler = Robolectric.buildActivity(FlipboardUrlHandler::class.java, link).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(handler).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, next.component?.className)

        Robolectric.buildActivity(SectionActivity::class.java, next).setup()
        val section = FlipboardManager.instance.user.getSectionById(next.getStringExtra("extra_section_id"))
        val end = System.currentTimeMillis() + 10_000
        while (section.items.none { it.title == "A battery that charges in five minutes" }) {
            assertTrue("the linked section's stories did not load: ${section.items.map { it.title }}", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        assertEquals("Technology", section.title)
    }
}
