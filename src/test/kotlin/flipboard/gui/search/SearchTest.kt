package flipboard.gui.search

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import flipboard.activities.SectionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import flipboard.start.ScreenTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** J9: the search screen that the explore tab opens searches the server's sections and opens a result. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SearchTest : ScreenTest() {
    /** A topic result shows its title upper-cased behind the topic mark. */
    private fun topicRows(root: View, title: String) = shownTexts(root) { it.endsWith(title.uppercase()) }

    private fun openSearch(): SearchPhoneActivity {
        // What the explore tab's search box starts (SearchPhoneActivity.start with no term).
        val intent = Intent(RuntimeEnvironment.getApplication(), SearchPhoneActivity::class.java)
        return Robolectric.buildActivity(SearchPhoneActivity::class.java, intent).setup().get().also { screen = it.window.decorView }
    }

    @Test
    fun typingAQueryShowsTheMatchingSectionsAndOpensOne() {
        val activity = openSearch()
        val root = activity.window.decorView
        val field = all(root).filterIsInstance<EditText>().single()

        field.setText("tech")
        waitUntil("the typeahead row of the topic") { shownTexts(root, "Technology").isNotEmpty() }

        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil("the magazine among the results") { shownTexts(root, "Tech Picks").isNotEmpty() }
        assertTrue(topicRows(root, "Technology").isNotEmpty())
        assertTrue(topicRows(root, "Cooking").isEmpty())

        val row = generateSequence(shownTexts(root, "Tech Picks").first() as View) { it.parent as? View }
            .first { it.hasOnClickListeners() }
        row.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, next.component?.className)
        assertEquals("flipboard/magazine%2Fmag-tech-picks", next.getStringExtra("extra_section_id"))
    }

    @Test
    fun anEmptiedQueryShowsTheRecentSearches() {
        val activity = openSearch()
        val root = activity.window.decorView
        val field = all(root).filterIsInstance<EditText>().single()
        field.setText("cooking")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil("the results") { topicRows(root, "Cooking").isNotEmpty() }

        field.setText("")
        waitUntil("the recent searches") { shownTexts(root, "Recent searches").isNotEmpty() }
        assertTrue(shownTexts(root, "cooking").isNotEmpty())
        assertTrue(topicRows(root, "Cooking").isEmpty())
    }
}
