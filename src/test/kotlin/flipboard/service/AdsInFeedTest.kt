package flipboard.service

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import features.FeatureFlags
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.gui.section.SectionLauncher
import flipboard.start.LocalServerApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import flipboard.start.ScreenTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * J21: a scrolling section whose stand-in data holds an ad shows the ad among its items (asked of
 * the ad server's /query), and reporting the ad from its overflow button sends the report.
 */
@RunWith(RobolectricTestRunner::class)
class AdsInFeedTest : ScreenTest() {
    @Test
    fun theSectionShowsItsAdAndReportingItReachesTheServer() {
        val app = RuntimeEnvironment.getApplication()
        FeatureFlags.setNglEnabled(true)
        val intent = SectionLauncher.fromSectionDetails("flipboard/topic%2Fgadgets", "section", "Gadget Notes", "flipboard", null)
            .buildIntent(app, "test")
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        val root = activity.window.decorView
        assertTrue(waitFor { textView(root, "Ten gadgets that fit in a pocket") != null })

        // Scrolling down the feed asks the ad server for the section's ad and places it below.
        val list = all(root).filterIsInstance<RecyclerView>().first()
        val shown = waitFor({ list.scrollBy(0, 150) }) { textView(root, "Try the new Example Phone") != null }
        val server = LocalServerApplication.current!!
        assertTrue(shown)
        assertEquals("flipboard/topic%2Fgadgets", server.adQueries().first().get("feed_id").asString)

        // The ad's overflow button reports it: a reason, then the confirmation.
        val adView = all(root).first { it.id == R.id.constructed_native_ad_overflow_button && it.isShown }
        adView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = ShadowDialog.getLatestDialog()
        textView(sheet.window!!.decorView, app.getString(R.string.ad_reporting_irrelevant))!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        assertTrue(waitFor { server.adReports().isNotEmpty() })
        val report = server.adReports().first()
        assertEquals("irrelevant", report.get("type").asString)
        assertEquals("flipboard/topic%2Fgadgets", report.get("section").asString)
        assertEquals("Try the new Example Phone", report.getAsJsonObject("data").get("title").asString)
    }
}
