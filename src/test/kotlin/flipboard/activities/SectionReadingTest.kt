package flipboard.activities

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.flipboard.flip.ItemFlipActivity
import flipboard.core.R
import flipboard.gui.FLStaticTextView
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.SectionLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * J6: opening a section (as SectionLauncher opens it) shows the items that the server holds for it; its menu
 * opens the density settings and the post composer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SectionReadingTest {
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString())
        view is FLStaticTextView -> listOfNotNull(view.text?.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun openingASectionShowsItsItems() {
        val app = RuntimeEnvironment.getApplication()
        val intent = SectionLauncher.fromSectionId("flipboard/topic%2Ftechnology").buildIntent(app, "test")
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        val expected = listOf("A battery that charges in five minutes", "Why small phones are coming back")
        val deadline = System.currentTimeMillis() + 10_000
        var shown = emptyList<String>()
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            shown = texts(activity.window.decorView)
            if (expected.all { it in shown }) break
            Thread.sleep(50)
        }
        assertTrue("texts on screen: $shown", expected.all { it in shown })

        fun all(view: View): List<View> = listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()
        val menu = all(activity.window.decorView).filterIsInstance<FLToolbar>().first { it.isShown }.menu
        assertEquals(listOf("Post", "Density"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        menu.performIdentifierAction(R.id.section_item_prominence_override, 0)
        val density = shadowOf(activity).nextStartedActivity
        assertEquals(SettingsDensityActivity::class.java.name, density.component?.className)
        assertEquals("flipboard/topic%2Ftechnology", density.getStringExtra("extra_section_id"))
        menu.performIdentifierAction(R.id.section_create_flip, 0)
        assertEquals(ItemFlipActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
