/*
 * Exercises an item's social actions against the local test server: the action bar's like, comment
 * and share buttons on a section screen, and the comments screen in ComposeBridgeActivity with
 * posting, mention suggestions and its likes list. It also covers the refusal of a blank comment,
 * opting out of a franchise, and saving an image. openItem signs in, loads the Technology topic
 * and stores the host, section and item in lateinit fields that openComments and the tests read,
 * so it must run first. Screens are driven through SocialTestSupport's semantics helpers, and
 * results are checked on screen and in the server's JSON, polled with waitFor.
 */
package commentary

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.provider.MediaStore
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModelProvider
import app.mentions.MentionsViewModel
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.SocialTestSupport.click
import com.flipboard.composeBridge.SocialTestSupport.server
import com.flipboard.composeBridge.SocialTestSupport.nodes
import com.flipboard.composeBridge.SocialTestSupport.signIn
import com.flipboard.composeBridge.SocialTestSupport.textOf
import com.flipboard.composeBridge.SocialTestSupport.texts
import com.flipboard.composeBridge.SocialTestSupport.waitFor
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FeedItemActions
import flipboard.util.ImageSaver
import menus.showFranchiseOptOut
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URLEncoder

/** Liking an item and commenting on it, through the item's actions and the comments screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LikeAndCommentTest {
    /**
     * Set by openItem or by a test's own signIn; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var host: Activity
    private lateinit var section: Section
    private lateinit var item: FeedItem

    /** Signs in and loads the Technology topic, whose first item the test acts on. */
    private fun openItem() {
        host = signIn()
        // The signed-in user follows the topic: its own copy is the one whose load the sign-in started.
        section = FlipboardManager.instance.user.findSectionByRemoteId("flipboard/topic%2Ftechnology")
            ?: Section("flipboard/topic%2Ftechnology", "topic", "Technology", "flipboard", null, false)
        // Loads the section's items; the wait then looks for the known item id, not just any item.
        FeedUpdater.refreshSection(section, false, false)
        waitFor("the section's items") { section.items.any { it.id == "item-tech-1" } }
        item = section.items.first { it.id == "item-tech-1" }
    }

    private fun openComments(): ComposeBridgeActivity {
        // Asks the app's comment action to open the comments screen; Robolectric only records the
        // intent, which is taken from the host's shadow next.
        FeedItemActions.comment(host, section, item, "test", false, false)
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(ComposeBridgeActivity::class.java.name, intent.component?.className)
        // Built from the recorded intent, and the screen must stay open.
        val screen = Robolectric.buildActivity(ComposeBridgeActivity::class.java, intent).setup().get()
        assertFalse(screen.isFinishing)
        return screen
    }

    /**
     * The server's commentary array for item-tech-1, from the first entry of its items.
     */
    private fun heldComments() = server("v1/social/comments?oid=item-tech-1")
        .getAsJsonArray("items")[0].asJsonObject.getAsJsonArray("commentary")

    private fun post(screen: ComposeBridgeActivity, text: String, viewModel: CommentaryViewModel) {
        val mentions = ViewModelProvider(screen)[MentionsViewModel::class.java]
        // The text goes through the mentions view model, and its mention string is what addComment
        // posts; the empty completion leaves callers to check results by waiting.
        mentions.onMentionInputTextUpdated(TextFieldValue(text))
        viewModel.addComment(screen, mentions.mentionsStringState.value, false) {}
    }

    /** Types [text] into the screen's comment field and taps its send button (the last unlabelled button). */
    private fun type(screen: ComposeBridgeActivity, text: String) {
        // The first node with a SetText action is taken as the comment field.
        nodes(screen).first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        // Waits until the screen shows the text before send is tapped.
        waitFor("the typed text") { texts(screen).any { it.contains(text) } }
        // Send is the last node in walk order that is clickable, is not a text field and shows no
        // text, so a change in layout order would pick another button.
        nodes(screen).last {
            it.config.getOrNull(SemanticsActions.OnClick) != null && it.config.getOrNull(SemanticsActions.SetText) == null && textOf(it).isEmpty()
        }.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** The texts that the screen shows outside the comment field. */
    private fun shown(screen: ComposeBridgeActivity) =
        nodes(screen).filter { it.config.getOrNull(SemanticsActions.SetText) == null }.map { textOf(it) }

    /**
     * Adds the screen's texts to a timed-out wait's message: wanting "Comments (1)" while
     * "Comments (0)" shows names both.
     */
    private fun waitToShow(screen: ComposeBridgeActivity, vararg wanted: String) = try {
        // containsAll needs whole-text matches, so "1 comment" must be a node's entire text.
        waitFor("the screen to show ${wanted.toList()}") { shown(screen).containsAll(wanted.toList()) }
    } catch (e: AssertionError) {
        throw AssertionError("${e.message}; shown: ${texts(screen)}")
    }

    /**
     * Flattens a view tree in pre-order, each parent before its children.
     */
    private fun all(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

    /** The button of the item's action bar whose label is [label] (its count is the node's text). */
    private fun barButton(bar: View, label: Int) = nodes(bar).first {
        // A node matches when its content description contains the label's string and it can be
        // clicked; the count is the node's text.
        it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(bar.context.getString(label)) == true &&
            it.config.getOrNull(SemanticsActions.OnClick) != null
    }

    private fun tap(bar: View, label: Int) = barButton(bar, label).config[SemanticsActions.OnClick].action!!.invoke()

    /**
     * The like count the server holds, from the first entry of the activity response.
     */
    private fun serverLikes() = server("v1/social/activity?oid=item-tech-1").getAsJsonArray("items")[0].asJsonObject["likeCount"].asInt

    @Test
    fun likingAndCommentingChangeTheItemAndTheServer() {
        signIn()
        // Opens the Technology topic through the same launcher intent the app builds for a
        // section.
        val intent = SectionLauncher.fromSectionId("flipboard/topic%2Ftechnology").buildIntent(RuntimeEnvironment.getApplication(), "test")
        val sectionScreen = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        var found: ItemActionBar? = null
        waitFor("the item's action bar") {
            // Searches the whole view tree on each poll; isShown leaves out bars that are hidden.
            found = all(sectionScreen.window.decorView).filterIsInstance<ItemActionBar>().firstOrNull { it.item?.id == "item-tech-1" && it.isShown }
            found != null
        }
        val bar = found!!
        // Before any like the like button's count is 0.
        assertEquals("0", textOf(barButton(bar, R.string.like_button)))

        tap(bar, R.string.like_button)
        // Waits for both the bar's count and the server's, so the test fails if only one of them
        // changes.
        waitFor("the like on the bar and the server") { textOf(barButton(bar, R.string.like_button)) == "1" && serverLikes() == 1 }

        // The caption button opens the comments screen; its intent comes from the section screen's
        // shadow.
        tap(bar, R.string.write_a_caption_placeholder)
        val next = shadowOf(sectionScreen).nextStartedActivity
        assertEquals(ComposeBridgeActivity::class.java.name, next.component?.className)
        val screen = Robolectric.buildActivity(ComposeBridgeActivity::class.java, next).setup().get()
        // Waits for loading to end so the counts below come from the server's data.
        waitFor("the comments to load") { !ViewModelProvider(screen)[CommentaryViewModel::class.java].isLoading }
        // An empty thread shows a zero count and the first reply hint.
        waitToShow(screen, "Comments (0)", screen.getString(R.string.type_your_reply_initial))
        type(screen, "Five minutes is impressive")
        // Each post updates the header and the summary, singular or plural: 1 gives "1 comment", 2
        // gives "2 comments".
        waitToShow(screen, "Comments (1)", "1 comment", "Five minutes is impressive")
        type(screen, "And it lasts")
        waitToShow(screen, "Comments (2)", "2 comments", "And it lasts")
        // The server holds the comments in the order they were posted.
        assertEquals(listOf("Five minutes is impressive", "And it lasts"), heldComments().map { it.asJsonObject["text"].asString })
        // The Likes tab lists the like added earlier, with the signed-in user marked "(You)".
        click(screen, "Likes")
        waitToShow(screen, "1 like")
        assertTrue(texts(screen).any { it.contains("Rita Reader (You)") })
        // Closing the comments returns to the section, whose bar must then count the two comments.
        screen.finish()
        waitFor("the comment count on the bar") { textOf(barButton(bar, R.string.write_a_caption_placeholder)) == "2" }

        // Share offers the item's link, shortened by the server, in a chooser.
        tap(bar, R.string.share_button)
        var chooser: Intent? = null
        // The chooser may start after a server call, so the shadow is polled for the next started
        // activity.
        waitFor("the share chooser") { chooser = shadowOf(sectionScreen).nextStartedActivity; chooser != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        // The wrapped send intent's text ends with the link on its last line.
        val text = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        val link = text.substringAfterLast('\n')
        // Expanding the shortened link on the server must give the item's original URL.
        assertEquals("https://news.example/tech/fast-battery",
            server("v1/social/lengthenURL?url=" + URLEncoder.encode(link, "UTF-8")).getAsJsonObject("result")["link"].asString)

        // A second tap takes the like back.
        tap(bar, R.string.like_button)
        // A second tap on like brings both counts back to 0.
        waitFor("the like taken back on the bar and the server") { textOf(barButton(bar, R.string.like_button)) == "0" && serverLikes() == 0 }
    }

    @Test
    fun anEmptyCommentIsRefusedWithAMessage() {
        openItem()
        val screen = openComments()
        val viewModel = ViewModelProvider(screen)[CommentaryViewModel::class.java]
        waitFor("the comments to load") { !viewModel.isLoading }
        // Three spaces count as empty: the view model refuses the comment with a toast.
        post(screen, "   ", viewModel)
        val error = screen.getString(R.string.reply_to_error_generic)
        // Polls the latest toast until it carries the generic reply error.
        waitFor("the error message") { ShadowToast.getTextOfLatestToast()?.toString() == error }
        assertEquals(0, viewModel.commentCount.value)
        // Neither the local count nor the server gained a comment.
        assertEquals(0, heldComments().size())
    }

    @Test
    fun typingANameSuggestsThePeopleToMention() {
        openItem()
        val screen = openComments()
        waitFor("the comments to load") { !ViewModelProvider(screen)[CommentaryViewModel::class.java].isLoading }
        // Typed a key at a time: the "@" starts the name that the suggestions are for.
        for (typed in listOf("Worth a look ", "Worth a look @", "Worth a look @c")) {
            // Each step replaces the whole field text with what it would hold after the next key.
            nodes(screen).first { it.config.getOrNull(SemanticsActions.SetText) != null }
                .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(typed))
            // The exact typed value must show before the next step.
            waitFor("the typed text") { texts(screen).contains(typed) }
        }
        // A suggestion node shows both the display name and the handle.
        waitFor("the suggestion") { shown(screen).any { it.contains("Carl Curator") && it.contains("@carl") } }
        click(screen, "Carl Curator")
        // Picking the suggestion replaces the partial handle with the full handle and a trailing
        // space.
        waitFor("the mention in the comment") { texts(screen).any { it == "Worth a look @carl " } }
        // The suggestion list then closes.
        waitFor("the suggestions to close") { shown(screen).none { it.contains("Carl Curator") } }
    }

    @Test
    fun showingLessOfAFranchiseKeepsItsStoriesOutOfTheHomeFeed() {
        host = signIn()
        // Home feed ids as the server lists them; mapNotNull drops entries without an id.
        fun home() = server("v1/users/updateFeed?sections=auth/flipboard/coverstories&nostream=true")
            .getAsJsonArray("stream").mapNotNull { it.asJsonObject["id"]?.asString }
        // Before the opt-out, home holds both a Technology story and a flip from another user.
        assertTrue(home().containsAll(listOf("item-tech-1", "flip-carl-1")))
        val homeSection = Section("auth/flipboard/coverstories", null, null, "flipboard", null, false)
        // The franchise is given only by its remote id.
        val franchise = FeedSectionLink().apply { remoteid = "flipboard/topic%2Ftechnology" }
        // Shows the opt-out dialog; the next line confirms it through the latest dialog's positive
        // button.
        showFranchiseOptOut(host, homeSection, FeedItem("group"), franchise, "Technology")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits for the server to drop the topic's story from home.
        waitFor("the franchise's stories to leave the home feed") { "item-tech-1" !in home() }
        // Only the franchise's stories go; the other story stays.
        assertTrue(home().contains("flip-carl-1"))
    }

    @Test
    fun savingAnImageNeedsNoStoragePermissionFromAndroid10On() {
        openItem()
        // Saving is started from a real section screen for the loaded section.
        val screen = Robolectric.buildActivity(SectionActivity::class.java, SectionLauncher.fromSectionId(section.remoteId).buildIntent(host, "test")).setup().get()
        ImageSaver.saveImageWithPermission(screen, item, section)
        // Written to the gallery at once, with no permission asked (Robolectric has no gallery to show it from).
        val gallery = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // Polls the shadow content resolver for an insert into the primary external images
        // collection.
        waitFor("the saved image") { shadowOf(screen.contentResolver).insertStatements.any { it.uri == gallery } }
    }
}
