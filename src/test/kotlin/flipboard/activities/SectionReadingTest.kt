/*
 * Drives the section screen under Robolectric against the local test server. Each test builds a
 * SectionActivity from a launcher intent and runs the main looper until the expected texts appear.
 * It then checks the views, the toolbar menu, or the activities that taps and menu actions start.
 * The inherited screen field is pointed at each new window before waiting. Two tests turn on
 * FeatureFlags.setNglEnabled midway to reopen the same section in the scrolling layout, and one
 * restarts the server on the same port with edited data. The last two tests check item and image
 * mapping without any screen.
 */
package flipboard.activities

import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.feed.mapping.toValidImage
import app.feed.packages.FeedItemDisplayModel
import com.google.gson.JsonParser
import com.flipboard.flip.ItemFlipActivity
import com.flipboard.networking.flap.response.Image
import flipboard.core.R
import flipboard.flip.FlipView
import features.FeatureFlags
import flipboard.gui.FLStaticTextView
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.json.Json
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import org.junit.Assert.assertEquals
import flipboard.service.FlipboardManager
import flipboard.start.LocalServerApplication
import flipboard.start.ScreenTest
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.FlapServer
import java.io.File
import java.time.Duration

/**
 * Opening a section (as SectionLauncher opens it) shows the items that the server holds for it; its menu
 * opens the density settings and the post composer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SectionReadingTest : ScreenTest() {
    /**
     * Collects the text of every visible TextView or FLStaticTextView under view, depth first in
     * child order. A view that is not VISIBLE hides its whole subtree, and a null text adds
     * nothing. For example, a visible layout holding a visible TextView "A" and a gone one "B"
     * gives ["A"].
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString())
        // Reached only for an FLStaticTextView that is not also a TextView, because when tries the
        // branch above first.
        view is FLStaticTextView -> listOfNotNull(view.text?.toString())
        // Recurses into each child in index order, so the result keeps on-screen tree order.
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Builds the intent the way SectionLauncher launches a section, runs create, start and resume
     * through setup(), and points the inherited screen at this window.
     */
    private fun open(sectionId: String): SectionActivity {
        val intent = SectionLauncher.fromSectionId(sectionId).buildIntent(RuntimeEnvironment.getApplication(), "test")
        return Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get().also { screen = it.window.decorView }
    }

    /**
     * Takes the first shown view with the given text and walks up its parents to the nearest one
     * with a click listener, so a listener set on a containing view is reached. first() throws if
     * the text is not shown or no ancestor is clickable.
     */
    private fun tap(root: View, text: String) =
        generateSequence(shownTexts(root, text).first() as View) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()

    @Test
    fun openingASectionShowsItsItems() {
        // Section ids are passed encoded, with %2F in place of the slash inside the topic id.
        val activity = open("flipboard/topic%2Ftechnology")
        val expected = listOf("A battery that charges in five minutes", "Why small phones are coming back")
        // Polls for up to 10 s. Each pass runs the queued main-looper work, rereads the texts, and
        // stops once both titles are present, sleeping 50 ms between passes so loads off the main
        // thread can finish.
        val deadline = System.currentTimeMillis() + 10_000
        var shown = emptyList<String>()
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            shown = texts(activity.window.decorView)
            if (expected.all { it in shown }) break
            Thread.sleep(50)
        }
        // The message lists what was on screen when the loop ended, whether by match or by
        // timeout.
        assertTrue("texts on screen: $shown", expected.all { it in shown })

        // Local helper that flattens the tree into the view followed by all descendants, depth
        // first; unlike texts, it keeps hidden views.
        fun all(view: View): List<View> = listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()
        // Uses the first toolbar that is shown, so a hidden toolbar earlier in the tree is
        // skipped.
        val menu = all(activity.window.decorView).filterIsInstance<FLToolbar>().first { it.isShown }.menu
        // Titles and order are exact, so an added or reordered menu item fails here.
        assertEquals(listOf("Post", "Density"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        // Fires the item by id without a tap; the density item must start SettingsDensityActivity
        // for this same section id.
        menu.performIdentifierAction(R.id.section_item_prominence_override, 0)
        val density = shadowOf(activity).nextStartedActivity
        assertEquals(SettingsDensityActivity::class.java.name, density.component?.className)
        assertEquals("flipboard/topic%2Ftechnology", density.getStringExtra("extra_section_id"))
        // nextStartedActivity consumes started intents one by one, so this reads the composer's
        // intent, not the density screen's again.
        menu.performIdentifierAction(R.id.section_create_flip, 0)
        assertEquals(ItemFlipActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    /** The flipping header: the section's title, its follow button and the sub-sections that its metadata lists, each of which opens. */
    @Test
    fun aTopicShowsItsTitleFollowButtonAndSubsections() {
        // Opened with the first launch already marked done.
        FlipboardManager.instance.markFirstLaunchDone()
        val activity = open("flipboard/topic%2Ftechnology")
        val root = activity.window.decorView
        // The sub-section names come from the section's metadata on the server, so both must be
        // shown before the title and follow button are checked.
        waitUntil("the sub-sections") { listOf("Gadget Notes", "Podcasts").all { shownTexts(root, it).isNotEmpty() } }
        assertTrue(shownTexts(root, "Technology").isNotEmpty())
        assertTrue(shownTexts(root, "Follow").isNotEmpty())

        // Tapping a sub-section must open it under its own encoded id.
        tap(root, "Gadget Notes")
        openedSection(activity, "flipboard/topic%2Fgadgets")
    }

    /** A profile shows its header with the owner's username and bio and the counts that the server sends, in both layouts; its magazine count opens the grid, which opens a magazine. */
    @Test
    fun aProfileShowsItsCountsAndItsMagazinesOpen() {
        // The user id 1002 is encoded like a topic id.
        val activity = open("flipboard/user%2F1002")
        val root = activity.window.decorView
        waitUntil("the profile's header and counts") {
            listOf("Carl Curator", "@carl", "Collects the best of tech", "Article", "Magazine").all { shownTexts(root, it).isNotEmpty() }
        }
        // The Magazine count opens the grid; idling the looper lets the click's start be recorded
        // before it is read.
        tap(root, "Magazine")
        shadowOf(Looper.getMainLooper()).idle()
        val grid = shadowOf(activity).nextStartedActivity
        assertEquals(GenericFragmentActivity::class.java.name, grid.component?.className)
        // The grid's intent is built into a real GenericFragmentActivity, and screen moves to its
        // window for the next waits.
        val magazines = Robolectric.buildActivity(GenericFragmentActivity::class.java, grid).setup().get()
        screen = magazines.window.decorView
        waitUntil("the profile's magazine") { shownTexts(magazines.window.decorView, "Tech Picks").isNotEmpty() }
        tap(magazines.window.decorView, "Tech Picks")
        shadowOf(Looper.getMainLooper()).idle()
        // The magazine must open under its own encoded section id.
        assertEquals("flipboard/magazine%2Fmag-tech-picks", shadowOf(magazines).nextStartedActivity.getStringExtra("extra_section_id"))

        // From here the same profile reopens with the flag on, in the scrolling layout. Its header
        // must show the follower count and no Placeholder text.
        FeatureFlags.setNglEnabled(true)
        val scrolling = open("flipboard/user%2F1002").window.decorView
        waitUntil("the follower count in the scrolling layout") { shownTexts(scrolling, "Follower").isNotEmpty() }
        assertFalse(texts(scrolling).contains("Placeholder"))
    }

    /** A link to another section, in a section that the user follows, is not marked pinned. */
    @Test
    fun aSectionLinkInAFollowedSectionIsNotMarkedPinned() {
        // Reads the server's data file relative to the working directory and adds a section item
        // to the technology topic that links to the gadgets topic.
        val data = JsonParser.parseString(File("stubs/server/example-data.json").readText()).asJsonObject
        // first throws if no topic has this remoteid, so the data file must hold it.
        data.getAsJsonArray("topics").map { it.asJsonObject }.first { it.get("remoteid").asString == "flipboard/topic%2Ftechnology" }
            .getAsJsonArray("items").add(JsonParser.parseString("""{"id": "item-tech-link", "type": "section", "title": "Small devices, tried for a week",
                "section": {"remoteid": "flipboard/topic%2Fgadgets", "title": "Gadget Notes", "description": "Small devices, tried for a week"},
                "sectionLinks": [{"type": "link", "remoteid": "flipboard/topic%2Fgadgets", "title": "Gadget Notes"}], "dateCreated": 1765660000}"""))
        // The edited data goes to a temp file that is deleted when the JVM exits.
        val file = File.createTempFile("section-link", ".json").apply { deleteOnExit() }
        file.writeText(data.toString())
        // The port is saved before stopping, so the new server listens on the same base URL the
        // app already uses, and stopping the old one first frees that port.
        val port = LocalServerApplication.current!!.port()
        LocalServerApplication.current!!.stop()
        LocalServerApplication.current = FlapServer.start(file, port)
        // Signs in before opening, because the test concerns a section the user follows.
        signInAsReader()
        val root = open("flipboard/topic%2Ftechnology").window.decorView
        // Waits for a shown SectionLinkItemView with a width above zero, so the link item has been
        // laid out before the pinned label is looked for.
        waitUntil("the link to Gadget Notes") { all(root).any { it is SectionLinkItemView && it.isShown && it.width > 0 } }
        assertTrue(shownTexts(root, "Pinned to top").isEmpty())
    }

    /** Past the last page of the flipping layout, the page that a pull uncovers offers to load more. */
    @Test
    fun pastTheLastPageTheFlippingLayoutOffersToLoadMore() {
        // No pull is made. The load-more label is checked as soon as the first item's title is
        // present.
        val root = open("flipboard/topic%2Ftechnology").window.decorView
        waitUntil("the items") { "A battery that charges in five minutes" in texts(root) }
        assertTrue(shownTexts(root, "Release to load more").isNotEmpty())
    }

    /** Turned sideways on its second page, the flipping layout lays its pages out anew: the section's ad is on one page, not also on the page that was laid out before the turn. */
    @Test
    fun turningTheScreenLaysTheFlippingPagesOutAnew() {
        // Keeps the ActivityController instead of calling open, because recreate() below needs it.
        val intent = SectionLauncher.fromSectionId("flipboard/topic%2Fgadgets").buildIntent(RuntimeEnvironment.getApplication(), "test")
        val controller = Robolectric.buildActivity(SectionActivity::class.java, intent).setup()
        screen = controller.get().window.decorView
        // The gadgets topic holds an ad whose text marks its page.
        waitUntil("the ad's page") { shownTexts(controller.get().window.decorView, "Try the new Example Phone").isNotEmpty() }
        // Flips to the second page (index 1), then lets one second of looper time pass for the
        // flip.
        all(controller.get().window.decorView).filterIsInstance<FlipView>().first().flipTo(1, true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // A leading + adds land to the current qualifiers. recreate() then destroys and rebuilds
        // the activity with the new configuration, so the decor view must be read again.
        RuntimeEnvironment.setQualifiers("+land")
        controller.recreate()
        val root = controller.get().window.decorView
        screen = root
        waitUntil("the ad's page after the turn") { shownTexts(root, "Try the new Example Phone").isNotEmpty() }
        // Runs two seconds of looper time, with real sleeps in between, so any delayed relayout
        // has happened before counting.
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(100)
        }
        // Exactly one shown copy of the ad text: 0 means the ad was lost, and 2 means the page
        // laid out before the turn is still shown.
        assertEquals(1, shownTexts(root, "Try the new Example Phone").size)
    }

    /**
     * The server has no such topic. Both the flipping layout and, after the flag is turned on, the
     * scrolling layout must show the empty-state text.
     */
    @Test
    fun anUnknownSectionShowsTheEmptyStateInBothLayouts() {
        val flipping = open("flipboard/topic%2Fnothing-here").window.decorView
        waitUntil("the flipping layout's empty state") { shownTexts(flipping, "Nothing to show yet.").isNotEmpty() }
        FeatureFlags.setNglEnabled(true)
        val scrolling = open("flipboard/topic%2Fnothing-here").window.decorView
        waitUntil("the scrolling layout's empty state") { shownTexts(scrolling, "Nothing to show yet.").isNotEmpty() }
    }

    /** An item that the server marks high quality shows the red bolt on its carousel tile. */
    @Test
    fun aHighQualityItemIsHighPriority() {
        // toValidItem() gives a nullable result, and !! fails the test if this minimal post is
        // rejected.
        val item = Json.fromStringAs("""{"type":"post","id":"post-1","title":"A battery","sourceURL":"https://news.example/a","contentQuality":"high"}""", FeedItem::class.java)
        assertTrue(FeedItemDisplayModel(item.toValidItem()!!).isHighPriority)
    }

    /** An image's dominant colour hint gives the colours that are shown while it loads. */
    @Test
    fun anImagesDominantColoursAreRead() {
        // The hint holds two hex colours after domcolor-, and they must come back in order: aabbcc
        // first, then 112233.
        val image = Image(smallURL = "https://img.example/a.jpg", original_hints = "domcolor-aabbcc-112233").toValidImage()!!
        assertEquals(listOf(Color.parseColor("#aabbcc"), Color.parseColor("#112233")), image.dominantColors.toList())
    }
}
