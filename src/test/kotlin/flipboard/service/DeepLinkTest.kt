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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** J8: a flipboard://showsection link opens that section's screen, which loads the section's stories from the server. */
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
}
