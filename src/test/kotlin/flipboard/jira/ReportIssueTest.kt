/*
 * Runs with the internal-build application, whose section toolbar offers "Report a bug". The test
 * opens a topic section, waits for its items and triggers that menu item. It then builds
 * ReportIssueActivity from the intent that was started. An empty summary must be rejected with
 * nothing sent; a filled-in report must reach the local server with its reporter and attachments.
 */
package flipboard.jira

import android.widget.Button
import android.widget.EditText
import app.settings.InternalToolsTest
import com.google.android.material.chip.Chip
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.SectionLauncher
import flipboard.start.LocalServerApplication
import flipboard.start.ScreenTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** In an internal build, "Report a bug" in a section's toolbar menu opens the reporter, which files the issue with the section and the requests attached. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", application = InternalToolsTest.InternalBuild::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReportIssueTest : ScreenTest() {
    @Test
    fun aReportIsFiledWithItsAttachments() {
        val app = RuntimeEnvironment.getApplication()
        val intent = SectionLauncher.fromSectionId("flipboard/topic%2Ftechnology").buildIntent(app, "test")
        val section = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        // Waits until the section has items, so there are items on the page to attach to the
        // report.
        waitUntil("the section's items") { section.section?.items?.isNotEmpty() == true }
        val toolbar = all(section.window.decorView).filterIsInstance<FLToolbar>().first { it.isShown }
        // Checks that the item is in the menu before it is triggered.
        assertEquals("Report a bug", toolbar.menu.findItem(R.id.debug_report_bug)?.title)
        // Runs the item as a tap would, without opening the overflow menu.
        toolbar.menu.performIdentifierAction(R.id.debug_report_bug, 0)
        val next = shadowOf(section).nextStartedActivity
        // The screenshot is taken, but its preview can't be decoded here (Robolectric's ImageDecoder needs java.io opened to it).
        assertTrue(next.hasExtra("extra_screenshot_uri"))
        next.removeExtra("extra_screenshot_uri")
        val report = Robolectric.buildActivity(ReportIssueActivity::class.java, next).setup().get()
        val root = report.window.decorView
        screen = root

        // Fields are keyed by their hint text; if two fields shared a hint, only the last would be
        // kept.
        val fields = all(root).filterIsInstance<EditText>().associateBy { it.hint.toString() }
        val submit = all(root).filterIsInstance<Button>().first { it.text == "Submit" }
        submit.performClick()
        // An empty summary sets an error on the field, the activity stays open and nothing reaches
        // the server.
        assertEquals("A summary is needed", fields.getValue("Summary").error)
        assertTrue(!report.isFinishing && LocalServerApplication.current!!.issues().isEmpty())
        fields.getValue("Summary").setText("Battery story shows twice")
        fields.getValue("Reporter (type your name)").setText("Rita")
        // Typing a name must turn into a checked chip with the matching user's full name; the id
        // sent as reporter comes from this chip.
        waitUntil("the reporter chip") { all(root).filterIsInstance<Chip>().any { it.isChecked && it.text == "Rita Reader" } }
        submit.performClick()
        // The activity finishing is the sign that the submit went through.
        waitUntil("the report to be filed") { report.isFinishing }

        // single() also proves that the rejected submit filed nothing.
        val issue = LocalServerApplication.current!!.issues().single()
        val fieldsSent = issue.getAsJsonObject("fields")
        assertEquals("Battery story shows twice", fieldsSent.get("summary").asString)
        // 1001 is the user picked through the chip.
        assertEquals("1001", fieldsSent.getAsJsonObject("reporter").get("id").asString)
        val files = issue.getAsJsonArray("attachments").map { it.asString }
        // containsAll allows further attachments, and the message lists every file when one is
        // missing.
        assertTrue("attachments: $files", files.containsAll(listOf("selectedSection.json", "itemsOnPage.json", "apiRequests.json", "config.json")))
    }
}
