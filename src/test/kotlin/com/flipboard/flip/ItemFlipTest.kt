/*
 * Drives the share-to-flip flow under Robolectric against the local test server. An ACTION_SEND
 * intent is resolved to ItemFlipActivity, and the activity's view model and Compose screen are
 * polled through SocialTestSupport.waitFor. The outcome is checked by reading the server's JSON.
 * The first test creates a magazine in CreateMagazineActivity and hands its result back to the
 * flip screen by hand, then expects the link flipped into it. The second flips a generated PNG
 * into an existing magazine, then posts plain text there. Each test starts with signIn, since the
 * server calls send the signed-in user's id.
 */
package com.flipboard.flip

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModelProvider
import app.flip.compose.CreateFlipViewModel
import app.flip.compose.FlipSource
import app.magazine.MagazineEditViewModel
import com.flipboard.composeBridge.SocialTestSupport.click
import com.flipboard.composeBridge.SocialTestSupport.nodes
import com.flipboard.composeBridge.SocialTestSupport.server
import com.flipboard.composeBridge.SocialTestSupport.signIn
import com.flipboard.composeBridge.SocialTestSupport.texts
import com.flipboard.composeBridge.SocialTestSupport.waitFor
import flipboard.core.R
import flipboard.service.FlipboardManager
import magazine.CreateMagazineActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import java.net.URLEncoder
import javax.imageio.ImageIO

/**
 * A link shared into the app as text opens the flip screen with its article; from there the
 * user makes a new magazine and the link is flipped into it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ItemFlipTest {
    /**
     * The last assertion of the first test expects exactly this URL as the new magazine's only
     * item with a sourceURL.
     */
    private val link = "https://news.example/tech/small-phones"

    @Test
    fun sharedTextIsFlippedIntoANewMagazine() {
        signIn()
        val app = RuntimeEnvironment.getApplication()
        // Setting the package limits resolution to the app's own activities.
        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Worth a read: $link").setPackage(app.packageName)
        val target = app.packageManager.resolveActivity(share, 0)?.activityInfo
        // Checks that the manifest routes plain-text shares to ItemFlipActivity before the test
        // builds that activity itself.
        assertEquals(ItemFlipActivity::class.java.name, target?.name)
        // Makes the intent explicit, as resolution would, so the activity receives the intent a
        // real share would give it.
        share.component = ComponentName(target!!.packageName, target.name)

        val flip = Robolectric.buildActivity(ItemFlipActivity::class.java, share).setup().get()
        // The flip screen must stay open after reading the shared text.
        assertFalse(flip.isFinishing)
        // With the activity as owner, ViewModelProvider returns the instance the activity itself
        // uses.
        val flipModel = ViewModelProvider(flip)[CreateFlipViewModel::class.java]
        // The safe cast leaves null for any other source type, so the wait holds only for an
        // article source with this exact title.
        waitFor("the shared link's article") {
            (flipModel.itemState.value as? FlipSource.ArticleSource)?.title == "Why small phones are coming back"
        }
        waitFor("the magazine picker") { texts(flip).any { it.contains("Create new magazine") } }

        click(flip, "Create new magazine")
        // The creator is started for a result, so the request is taken from the shadow rather than
        // launched.
        val request = shadowOf(flip).nextStartedActivityForResult
        assertEquals(CreateMagazineActivity::class.java.name, request.intent.component?.className)
        // Built from the intent the flip screen sent, so the creator gets its extras.
        val creator = Robolectric.buildActivity(CreateMagazineActivity::class.java, request.intent).setup().get()
        // The title is set on the view model directly rather than typed into a field.
        ViewModelProvider(creator)[MagazineEditViewModel::class.java].title = TextFieldValue("Phones")
        // The top bar's second button (the check mark) saves the magazine.
        waitFor("the save button") {
            // At least two clickable nodes must exist before index 1 is used below.
            nodes(creator).filter { it.config.getOrNull(SemanticsActions.OnClick) != null }.size > 1
        }
        // Index 1 is the second clickable node in walk order, so a change in the bar's order would
        // tap another button.
        nodes(creator).filter { it.config.getOrNull(SemanticsActions.OnClick) != null }[1]
            .config[SemanticsActions.OnClick].action!!.invoke()
        // The creator finishing is the signal that saving is done.
        waitFor("the new magazine") { creator.isFinishing }
        val result = shadowOf(creator).resultIntent
        // The result must be RESULT_OK before it is handed on.
        assertEquals(Activity.RESULT_OK, shadowOf(creator).resultCode)
        // Delivers the creator's result to the flip screen as onActivityResult, since no activity
        // stack links the two.
        shadowOf(flip).receiveResult(request.intent, Activity.RESULT_OK, result)

        // The flip screen closes once the flip is sent; the server is checked below.
        waitFor("the flip") { flip.isFinishing }
        // Finds the magazine by title among the user's curated magazines; null if none is named
        // "Phones".
        val magazine = server("v1/curator/magazines").getAsJsonArray("magazines").map { it.asJsonObject }
            .firstOrNull { it["title"].asString == "Phones" }
        assertNotNull(magazine)
        // The id in the creator's result must equal the server's remoteid, tying the result extra
        // to what was stored.
        assertEquals(result.getStringExtra("magazine_id"), magazine!!["remoteid"].asString)
        // The remote id is URL-encoded before it goes into the query string.
        val feed = server("v1/users/updateFeed?nostream=true&sections=" + URLEncoder.encode(magazine["remoteid"].asString, "UTF-8"))
        // Only stream entries with a sourceURL count as flipped items.
        val flipped = feed.getAsJsonArray("stream").map { it.asJsonObject }.filter { it.has("sourceURL") }
        // Exactly one flipped item, and it is the shared link.
        assertEquals(listOf(link), flipped.map { it["sourceURL"].asString })
    }
    /** The items of the magazine [id] that the stand-in holds. */
    private fun magazineItems(id: String) =
        server("v1/users/updateFeed?nostream=true&sections=" + URLEncoder.encode(id, "UTF-8")).getAsJsonArray("stream")
            .map { it.asJsonObject }.filter { it.has("id") && !it.has("EOS") && it["type"]?.asString != "metadata" }

    @Test
    fun aSharedImageAndATextPostLandInTheChosenMagazine() {
        signIn()
        // The picker lists the magazines that the app holds as it opens: Rita's, fetched at sign-in.
        waitFor("Rita's magazines") { FlipboardManager.instance.user.contributorMagazines.any { it.title == "Tech Picks" } }
        val app = RuntimeEnvironment.getApplication()
        // Remote id of the existing magazine that both the image and the text post go into.
        val magazineId = "flipboard/magazine%2Fmag-tech-picks"
        val photo = File(app.cacheDir, "photo.png")
        // Writes a real 40 by 30 PNG into the app's cache, so the shared URI points at a file that
        // decodes.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo)
        // An image share carries its file through EXTRA_STREAM instead of EXTRA_TEXT.
        val share = Intent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)).setPackage(app.packageName)
        // The non-null assertion fails the test if no activity takes image shares.
        val target = app.packageManager.resolveActivity(share, 0)!!.activityInfo
        share.component = ComponentName(target.packageName, target.name)
        val flip = Robolectric.buildActivity(ItemFlipActivity::class.java, share).setup().get()
        // The existing magazine must be listed in the picker, matched in any case.
        waitFor("the magazine picker") { texts(flip).any { it.contains("Tech Picks", ignoreCase = true) } }
        // Tapping waits until the view model holds a drawable source for the shared image.
        waitFor("the uploaded image") { ViewModelProvider(flip)[CreateFlipViewModel::class.java].itemState.value is FlipSource.DrawableSource }
        click(flip, "Tech Picks")
        waitFor("the image flip") { flip.isFinishing }
        // magazineItems keeps only entries with an id that are neither end-of-stream nor metadata;
        // first() is taken as the item just flipped.
        val image = magazineItems(magazineId).first()
        assertEquals("image", image["type"].asString)
        // Downloads the image from the URL the server stored, proving that its bytes were
        // uploaded.
        val uploaded = URL(image.getAsJsonObject("image")["mediumURL"].asString).openStream().use { it.readBytes() }
        assertTrue(uploaded.isNotEmpty())

        // A post of text alone, composed from the magazine's page.
        val magazine = FlipboardManager.instance.user.getOrCreateSection(magazineId, "magazine", "Tech Picks", "flipboard", null, false)
        // createIntent opens the flip screen for a post into that magazine, with no shared item.
        val compose = Robolectric.buildActivity(ItemFlipActivity::class.java, ItemFlipActivity.createIntent(app, magazine, "test")).setup().get()
        // A text field must exist before its SetText action is used.
        waitFor("the post field") { nodes(compose).any { it.config.getOrNull(SemanticsActions.SetText) != null } }
        // Sets the text through the semantics action instead of key events.
        nodes(compose).first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Batteries are getting better"))
        waitFor("the typed post") { texts(compose).any { it.contains("Batteries are getting better") } }
        // click matches the add button's label by containment, in any case.
        click(compose, compose.getString(R.string.add_button))
        waitFor("the post") { compose.isFinishing }
        // The text post is taken as the newest item, so first() holds its text.
        assertEquals("Batteries are getting better", magazineItems(magazineId).first()["text"].asString)
    }
}
