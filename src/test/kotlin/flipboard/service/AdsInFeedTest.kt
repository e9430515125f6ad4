/*
 * Signs a reader in before each test and opens the gadgets section, whose data carries an ad. The
 * section shows either as the scrolling feed, with NGL on, or as the flipping layout, with NGL
 * off. Each test drives the feed until the ad's headline shows, then checks the ad queries, clicks
 * and reports the local server recorded. It also follows the ad view's measurement session or
 * impression tracker as the ad comes into and leaves view. The looper is idled after each flip so
 * page changes settle before any state is read.
 */
package flipboard.service

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.preference.CheckBoxPreference
import androidx.recyclerview.widget.RecyclerView
import app.ads2.ImpressionTracker
import app.settings.AdSettingsFragment
import com.iab.omid.library.flipboard.adsession.AdSession
import features.FeatureFlags
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.flip.FlipView
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.item.ConstructedNativeAdView
import flipboard.preference.PartnerAdsPreferenceActivity
import flipboard.start.LocalServerApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import flipboard.start.ScreenTest
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * A signed-in reader's section whose stand-in data holds an ad shows the ad among its items
 * (asked of the ad server's /query), in the scrolling and in the flipping layout; a tap on the ad
 * opens its link and reaches the ad server's click tracker, its Open Measurement session runs while
 * it is shown, and reporting it from its overflow button sends the report and takes it out of the feed.
 */
@RunWith(RobolectricTestRunner::class)
class AdsInFeedTest : ScreenTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the local server that is current at that moment.
     */
    private val server get() = LocalServerApplication.current!!

    @Before
    fun signInFirst() = signInAsReader()

    /**
     * Each call builds a new section activity from the same intent; the flipping-layout test calls
     * it twice.
     */
    private fun openGadgets(): SectionActivity {
        val intent = SectionLauncher.fromSectionDetails("flipboard/topic%2Fgadgets", "section", "Gadget Notes", "flipboard", null)
            .buildIntent(app, "test")
        return Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
    }

    /** Whether the ad view is active (its impression tracker follows its page's active state). */
    private fun isActive(adView: android.view.View) = (ConstructedNativeAdView::class.java.getDeclaredField("sessionHelper")
        .apply { isAccessible = true }.get(adView) as ImpressionTracker).isActive

    @Test
    fun theScrollingFeedShowsItsAdWhichOpensOnATapAndLeavesWhenReported() {
        // NGL on selects the scrolling feed, which is a RecyclerView.
        FeatureFlags.setNglEnabled(true)
        val activity = openGadgets()
        val root = activity.window.decorView
        screen = root
        waitUntil("the section's items") { textView(root, "Ten gadgets that fit in a pocket") != null }

        // Scrolling down the feed asks the ad server for the section's ad and places it below.
        val list = all(root).filterIsInstance<RecyclerView>().first()
        // Scrolls 150 pixels per poll until the ad's headline is on screen.
        val shown = waitFor({ list.scrollBy(0, 150) }) { textView(root, "Try the new Example Phone") != null }
        assertTrue(shown)
        // The first recorded ad query names this section as feed_id and the signed-in user 1001.
        val query = server.adQueries().first()
        assertEquals("flipboard/topic%2Fgadgets", query.get("feed_id").asString)
        assertEquals("1001", query.get("userid").asString)

        // The shown ad is measured: its session started on its view.
        val adView = all(root).first { it is ConstructedNativeAdView && it.isShown }
        // Sessions are matched to this exact view object by identity, and the newest match is
        // taken.
        val session = AdSession.sessions().last { it.adView === adView }
        assertTrue(session.isStarted)

        // A tap opens the ad's link in the app and reaches the ad server's click tracker.
        adView.performClick()
        // The extra detail_open_url on the started activity holds the ad's link.
        assertEquals("https://ads.example/phone", shadowOf(activity).nextStartedActivity.getStringExtra("detail_open_url"))
        // The click reaches the server asynchronously, so the test polls until a click for ad id 1
        // is recorded.
        assertTrue(waitFor { server.adClicks().any { it.get("ad_id").asString == "1" } })

        // The ad's overflow button reports it: a reason, then the confirmation.
        all(root).first { it.id == R.id.constructed_native_ad_overflow_button && it.isShown }.performClick()
        // Idling lets the reporting sheet open before it is read as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = ShadowDialog.getLatestDialog()
        // The irrelevant reason is found by its string and tapped, which leads to the confirmation
        // alert used next.
        textView(sheet.window!!.decorView, app.getString(R.string.ad_reporting_irrelevant))!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The report is polled for, then checked for its reason type, its section id and the ad's
        // title under data.
        assertTrue(waitFor { server.adReports().isNotEmpty() })
        val report = server.adReports().first()
        assertEquals("irrelevant", report.get("type").asString)
        assertEquals("flipboard/topic%2Fgadgets", report.get("section").asString)
        assertEquals("Try the new Example Phone", report.getAsJsonObject("data").get("title").asString)
        // The reported ad leaves the feed, and its measurement ends with it.
        assertTrue(waitFor { textView(root, "Try the new Example Phone") == null })
        // The same session object seen earlier is now finished.
        assertTrue(session.isFinished)
    }

    @Test
    fun theFlippingLayoutShowsItsAdUnlessGamDirectRequestsAreOn() {
        // NGL off selects the flipping layout, made of FlipView pages.
        FeatureFlags.setNglEnabled(false)
        val activity = openGadgets()
        val root = activity.window.decorView
        // The pages are shown once the section's first load has ended.
        waitUntil("the flipping pages") { all(root).any { it is FlipView } }
        val flipView = all(root).filterIsInstance<FlipView>().first()
        // At least three pages must exist before the test flips to page 1.
        assertTrue(waitFor { (flipView.getAdapter()?.count ?: 0) > 2 })

        // Landing on a page asks for the section's ad, which gets the page after the pacing's two.
        flipView.flipTo(1, true)
        // idleFor moves the main looper's clock forward by one second, so the flip and any delayed
        // tasks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(waitFor { server.adQueries().isNotEmpty() })
        assertEquals("flipboard/topic%2Fgadgets", server.adQueries().first().get("feed_id").asString)
        // The page count grows past three once the ad has been placed.
        assertTrue(waitFor { (flipView.getAdapter()?.count ?: 0) > 3 })
        flipView.flipTo(2, true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The ad's headline appears once its page is the one shown.
        assertTrue(waitFor { textView(root, "Try the new Example Phone") != null })

        // The ad's page is active while it shows; a tap on the ad reaches the ad server's click
        // tracker, and flipped away the page is inactive.
        val adView = all(root).first { it is ConstructedNativeAdView }
        // The tracker is active while the ad's page shows; this is compared below with its state
        // after flipping away.
        assertTrue(isActive(adView))
        adView.performClick()
        assertTrue(waitFor { server.adClicks().any { it.get("ad_id").asString == "1" } })
        flipView.flipTo(1, true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Back on page 1 the ad's page is no longer current, so its tracker reports inactive.
        assertFalse(isActive(adView))
        activity.finish()

        // The partner-ads screen's "Enable GAM direct request": the ads are asked of Google Ad
        // Manager, not of the ad server.
        val settings = Robolectric.buildActivity(PartnerAdsPreferenceActivity::class.java).setup().get()
        // Idling attaches the ad settings fragment before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.fragment_container) as AdSettingsFragment
        // The click toggles the checkbox stored under the direct-request key.
        fragment.findPreference<CheckBoxPreference>("pref_key_enable_dfp_direct_request")!!.performClick()
        settings.finish()
        // The number of ad queries so far; the reopened section must not add to it.
        val queries = server.adQueries().size
        // A new section activity is opened only after the setting has changed.
        val again = all(openGadgets().window.decorView).filterIsInstance<FlipView>().first()
        assertTrue(waitFor { (again.getAdapter()?.count ?: 0) > 2 })
        again.flipTo(1, true)
        // Ten rounds of 200 ms of looper time and 100 ms of real sleep give any ad query two
        // seconds of looper time and one real second to arrive before the count is compared.
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(100)
        }
        // An unchanged count shows that no query reached this server after the setting changed.
        assertEquals(queries, server.adQueries().size)
    }

    @Test
    fun theFlippingLayoutMeasuresItsAdWhileItsPageShows() {
        FeatureFlags.setNglEnabled(false)
        val root = openGadgets().window.decorView
        waitUntil("the flipping pages") { all(root).any { it is FlipView } }
        val flipView = all(root).filterIsInstance<FlipView>().first()
        assertTrue(waitFor { (flipView.getAdapter()?.count ?: 0) > 2 })
        // The same flips as the previous test: page 1 leads to the ad being placed, then page 2
        // shows it.
        flipView.flipTo(1, true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(waitFor { (flipView.getAdapter()?.count ?: 0) > 3 })
        flipView.flipTo(2, true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(waitFor { textView(root, "Try the new Example Phone") != null })

        // The shown ad's session runs on its view; flipped away, the session ends.
        val adView = all(root).first { it is ConstructedNativeAdView }
        val session = AdSession.sessions().last { it.adView === adView }
        assertTrue(session.isStarted)
        // The session is started but not finished while the ad's page shows.
        assertFalse(session.isFinished)
        flipView.flipTo(1, true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Flipping back to page 1 finishes the session outright.
        assertTrue(session.isFinished)
    }
}
