/*
 * Opens a section in the app, then queries the app's feed-items content provider the way another
 * app would. It polls until rows come back and compares each row's id, title and source URL. The
 * filters go in as selection arguments in the order category, language, country and content kind,
 * with no selection string. The test also checks the provider's MIME type for the item collection
 * and that an unknown path makes getType throw.
 */
package flipboard.remoteservice

import android.net.Uri
import android.os.Looper
import flipboard.activities.SectionActivity
import flipboard.gui.section.SectionLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A partner app queries the feed-items provider by category and language and gets the items of the
 * section that the server's externalLibraryFeeds.json names, once the user has read that section in the
 * app; an unknown path has no type.
 */
@RunWith(RobolectricTestRunner::class)
class PartnerContentProviderTest {
    @Test
    fun queryReturnsTheCategorysItems() {
        // The user reads the section in the app; a partner app then asks for the category's items.
        val app = RuntimeEnvironment.getApplication()
        val intent = SectionLauncher.fromSectionId("flipboard/topic%2Ftechnology").buildIntent(app, "test")
        // The activity is only set up, not kept; opening it is what the test relies on to make the
        // section's items known to the provider.
        Robolectric.buildActivity(SectionActivity::class.java, intent).setup()

        val resolver = app.contentResolver
        val uri = Uri.parse("content://flipboard.remoteservice.feeds/feeditems")
        // Rows start empty, and the loop stops on the first non-empty result or after ten seconds.
        // A timeout leaves rows empty, which fails the comparison below.
        var rows = emptyList<List<String>>()
        val deadline = System.currentTimeMillis() + 10_000
        while (rows.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // The !! fails if the provider returns no cursor, and use closes the cursor after each
            // attempt.
            resolver.query(uri, null, null, arrayOf("technology", "en", "US", "TEXT"), null)!!.use { c ->
                rows = (0 until c.count).map { c.moveToPosition(it); listOf(c.getString(c.getColumnIndexOrThrow("_id")), c.getString(c.getColumnIndexOrThrow("title")), c.getString(c.getColumnIndexOrThrow("sourceurl"))) }
            }
            Thread.sleep(50)
        }
        // The two items must come back in exactly this order.
        assertEquals(
            listOf(
                listOf("item-tech-1", "A battery that charges in five minutes", "https://news.example/tech/fast-battery"),
                listOf("item-tech-2", "Why small phones are coming back", "https://news.example/tech/small-phones"),
            ),
            rows
        )
        assertEquals("vnd.android.cursor.dir/vnd.flipboard.feeditems", resolver.getType(uri))
        // For an unknown path getType throws IllegalArgumentException rather than returning null.
        assertThrows(IllegalArgumentException::class.java) {
            resolver.getType(Uri.parse("content://flipboard.remoteservice.feeds/unknown"))
        }
    }
}
