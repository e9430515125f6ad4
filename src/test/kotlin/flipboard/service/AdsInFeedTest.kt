package flipboard.service

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import features.FeatureFlags
import flipboard.activities.SectionActivity
import flipboard.gui.section.SectionLauncher
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J21: a section whose stand-in data holds an ad shows it among its items. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AdsInFeedTest {
    private fun texts(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun waitFor(what: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return true
            Thread.sleep(50)
        }
        return false
    }

    @Test
    fun theSectionShowsItsAd() {
        FeatureFlags.setNglEnabled(true)
        val app = RuntimeEnvironment.getApplication()
        val intent = SectionLauncher.fromSectionDetails("flipboard/topic%2Ftechnology", "topic", "Technology", "flipboard", null)
            .buildIntent(app, "test")
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        val root = activity.window.decorView
        val shown = waitFor { texts(root).any { it.text.toString() == "Try the new Example Phone" } }
        println("TEXTS: " + texts(root).map { it.text.toString() })
        assertTrue(shown)
    }
}
