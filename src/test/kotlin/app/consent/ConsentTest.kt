/*
 * Runs a whole flow against the local test server. A reader signs in and opens a section, then
 * scrolls until an ad query is recorded. The test switches the opt-out on through the privacy
 * dialog, scrolls again and checks the next query. The first query must be captured before the
 * dialog changes the stored choice, because both queries are read from the same recorded list.
 */
package app.consent

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import features.FeatureFlags
import flipboard.activities.SectionActivity
import flipboard.gui.section.SectionLauncher
import app.privacy.PrivacySettingsManager
import flipboard.start.LocalServerApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
 * Turning on "Do not sell my info" (the settings' privacy row, PrivacySettingsManager) stores
 * the US privacy string, and a signed-in reader's next ad query of the section (sent once the ATS
 * library's setup has ended) carries it and turns tracking off.
 */
@RunWith(RobolectricTestRunner::class)
class ConsentTest : ScreenTest() {
    @Test
    fun doNotSellChangesTheAdQuery() {
        signInAsReader()
        FeatureFlags.setNglEnabled(true)
        // US privacy consent switched on (the internal settings' override of the server's flag).
        flipboard.service.SettingsPreferences.settingsPreferences.edit().putString("pref_key_override_enable_usnat_consent", "1").commit()
        val server = LocalServerApplication.current!!
        val intent = SectionLauncher.fromSectionDetails("flipboard/topic%2Fgadgets", "section", "Gadget Notes", "flipboard", null)
            .buildIntent(RuntimeEnvironment.getApplication(), "test")
        val activity: Activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        val root = activity.window.decorView
        assertTrue(waitFor { textView(root, "Ten gadgets that fit in a pocket") != null })
        // Scrolling the section's feed asks the ad server for ads, first without a US privacy string.
        val list = all(root).filterIsInstance<RecyclerView>().first()
        // The scroll is passed to waitFor along with the condition, so the feed keeps moving while
        // the test waits for a recorded ad query.
        assertTrue(waitFor({ list.scrollBy(0, 100) }) { server.adQueries().isNotEmpty() })
        val first = server.adQueries().first()
        assertEquals("1001", first.get("userid").asString)
        // The first query has neither field, so any value seen later can only come from the
        // opt-out.
        assertNull(first.get("ccpa_strings"))
        assertNull(first.get("autoplay_video"))

        // The settings' privacy row: "Do not sell my info", then "Do not sell".
        assertTrue(PrivacySettingsManager.isDoNotSellRequired())
        PrivacySettingsManager.openPrivacySettings(activity)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val choices = dialog.listView
        // Position 1 is the dialog's second entry. getChildAt(1) supplies the row view the list
        // hands to its click listener.
        choices.performItemClick(choices.getChildAt(1), 1, choices.getItemIdAtPosition(1))
        // Idling the main looper lets the click's posted work finish before the stored choice is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ConsentHelper.hasOptedOutOfSale(activity))

        // The next ad query of the feed carries the choice.
        val before = server.adQueries().size
        assertTrue(waitFor({ list.scrollBy(0, 100) }) { server.adQueries().size > before })
        val second = server.adQueries().last()
        assertEquals("1YYN", second.get("ccpa_strings").asString)
        assertEquals("never", second.get("autoplay_video").asString)
    }
}
