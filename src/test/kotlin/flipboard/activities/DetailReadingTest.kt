package flipboard.activities

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLStaticTextView
import flipboard.gui.FLWebView
import flipboard.gui.section.SectionLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J7: tapping an item of a section opens its article: the detail screen's web view loads the item's URL. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DetailReadingTest {
    private fun find(view: View, text: String): View? = when (view) {
        is TextView -> view.takeIf { it.text?.toString() == text && it.isShown }
        is FLStaticTextView -> view.takeIf { it.text?.toString() == text && it.isShown }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun tappingAnItemOpensItsArticle() {
        val app = RuntimeEnvironment.getApplication()
        val intent = SectionLauncher.fromSectionId("flipboard/topic%2Ftechnology").buildIntent(app, "test")
        val section = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        val title = "Why small phones are coming back"
        var titleView: View? = null
        val deadline = System.currentTimeMillis() + 10_000
        while (titleView == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            titleView = find(section.window.decorView, title)
            Thread.sleep(50)
        }
        assertNotNull("item title on screen", titleView)
        var clickable: View = titleView!!
        while (!clickable.hasOnClickListeners() && clickable.parent is View) clickable = clickable.parent as View
        clickable.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val detailIntent = shadowOf(section).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, detailIntent?.component?.className)
        val detail = Robolectric.buildActivity(DetailActivity::class.java, detailIntent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val web = detail.findViewById<FLWebView>(R.id.detail_content_container_web)
        assertEquals("https://news.example/tech/small-phones", shadowOf(web).lastLoadedUrl)
        // The reader button shows, its light tint on the dark bar that the code tints it for.
        val reader = detail.findViewById<View>(R.id.detail_action_reader_mode)
        assertTrue(reader.isShown)
        assertEquals(detail.getColor(R.color.true_black), ((reader.parent as View).background as ColorDrawable).color)
    }
}
