package flipboard.service

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.SectionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J8: a flipboard://showsection link opens that section's screen, which shows the section's stories. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DeepLinkTest {
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun showSectionLinkOpensTheSection() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showsection/flipboard/topic%252Ftechnology?title=Technology"))
        val handler = Robolectric.buildActivity(FlipboardUrlHandler::class.java, link).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(handler.isFinishing)
        val next = shadowOf(handler).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, next.component?.className)
        assertEquals("flipboard/topic%2Ftechnology", next.getStringExtra("extra_section_id"))

        val section = Robolectric.buildActivity(SectionActivity::class.java, next).setup().get()
        val end = System.currentTimeMillis() + 10_000
        while (!texts(section.window.decorView).contains("A battery that charges in five minutes")) {
            assertTrue("the section's stories did not show: ${texts(section.window.decorView)}", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
