package com.flipboard.flip

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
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
import magazine.CreateMagazineActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * J11: a link shared into the app as text opens the flip screen with its article; from there the
 * user makes a new magazine and the link is flipped into it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ItemFlipTest {
    private val link = "https://news.example/tech/small-phones"

    @Test
    fun sharedTextIsFlippedIntoANewMagazine() {
        signIn()
        val app = RuntimeEnvironment.getApplication()
        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Worth a read: $link").setPackage(app.packageName)
        val target = app.packageManager.resolveActivity(share, 0)?.activityInfo
        assertEquals(ItemFlipActivity::class.java.name, target?.name)
        share.component = ComponentName(target!!.packageName, target.name)

        val flip = Robolectric.buildActivity(ItemFlipActivity::class.java, share).setup().get()
        assertFalse(flip.isFinishing)
        val flipModel = ViewModelProvider(flip)[CreateFlipViewModel::class.java]
        waitFor("the shared link's article") {
            (flipModel.itemState.value as? FlipSource.ArticleSource)?.title == "Why small phones are coming back"
        }
        waitFor("the magazine picker") { texts(flip).any { it.contains("Create new magazine") } }

        click(flip, "Create new magazine")
        val request = shadowOf(flip).nextStartedActivityForResult
        assertEquals(CreateMagazineActivity::class.java.name, request.intent.component?.className)
        val creator = Robolectric.buildActivity(CreateMagazineActivity::class.java, request.intent).setup().get()
        ViewModelProvider(creator)[MagazineEditViewModel::class.java].title = TextFieldValue("Phones")
        // The top bar's second button (the check mark) saves the magazine.
        waitFor("the save button") {
            nodes(creator).filter { it.config.getOrNull(SemanticsActions.OnClick) != null }.size > 1
        }
        nodes(creator).filter { it.config.getOrNull(SemanticsActions.OnClick) != null }[1]
            .config[SemanticsActions.OnClick].action!!.invoke()
        waitFor("the new magazine") { creator.isFinishing }
        val result = shadowOf(creator).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(creator).resultCode)
        shadowOf(flip).receiveResult(request.intent, Activity.RESULT_OK, result)

        waitFor("the flip") { flip.isFinishing }
        val magazine = server("v1/curator/magazines").getAsJsonArray("magazines").map { it.asJsonObject }
            .firstOrNull { it["title"].asString == "Phones" }
        assertNotNull(magazine)
        assertEquals(result.getStringExtra("magazine_id"), magazine!!["remoteid"].asString)
        val feed = server("v1/users/updateFeed?nostream=true&sections=" + java.net.URLEncoder.encode(magazine["remoteid"].asString, "UTF-8"))
        val flipped = feed.getAsJsonArray("stream").map { it.asJsonObject }.filter { it.has("sourceURL") }
        assertEquals(listOf(link), flipped.map { it["sourceURL"].asString })
    }
}
