package flipboard.createMagazine

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import ads.reporting.MagazineHelper
import app.ads2.Navigation
import com.flipboard.composeBridge.SocialTestSupport.server
import com.flipboard.composeBridge.SocialTestSupport.signIn
import com.flipboard.composeBridge.SocialTestSupport.waitFor
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.model.Magazine
import flipboard.service.FlipboardUrlHandler
import flipboard.start.LocalServerApplication
import flipboard.start.ScreenTest
import flipboard.service.FlipboardManager
import flipboard.service.Section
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
import java.io.File
import java.net.URL

/** J12: from a topic, the user makes a group magazine: the stand-in holds it and the user has it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CreateGroupMagazineTest : ScreenTest() {
    @Test
    fun creatingAGroupMagazineMakesItOnTheServer() {
        signIn()
        val topicId = "flipboard/topic%2Ftechnology"
        val sectionIntent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), topicId, "test", null, null, null, false)
        val host = Robolectric.buildActivity(SectionActivity::class.java, sectionIntent).setup().get()
        val topic = Section(topicId, "topic", "Technology", "flipboard", null, false)
        MagazineHelper.startMagazineCreateFor(host, topic, topicId, "magazine_create")
        val request = shadowOf(host).nextStartedActivityForResult
        assertEquals(CreateCustomMagazineActivity::class.java.name, request.intent.component?.className)

        val create = Robolectric.buildActivity(CreateCustomMagazineActivity::class.java, request.intent).setup().get()
        create.findViewById<EditText>(R.id.create_magazine_title_input).setText("Gadget Talk")
        create.findViewById<android.view.View>(R.id.create_magazine_button).performClick()
        waitFor("the magazine to be made") { create.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(create).resultCode)
        val magazineId = shadowOf(create).resultIntent.getStringExtra(CreateCustomMagazineActivity.EXTRA_MAGAZINE_ID)
        assertTrue(shadowOf(create).resultIntent.getBooleanExtra(CreateCustomMagazineActivity.EXTRA_MAGAZINE_WAS_GROUP, false))
        val held = server("v1/curator/magazines").getAsJsonArray("magazines").map { it.asJsonObject }
        assertEquals(listOf("Gadget Talk"), held.map { it["title"].asString })
        assertEquals(magazineId, held[0]["remoteid"].asString)
        assertTrue(FlipboardManager.instance.user.magazines.any { it.remoteid == magazineId })
    }

    private fun SectionActivity.button(text: String): TextView? =
        all(window.decorView).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text && it.isShown }

    private fun groups() = server("v1/community/member").getAsJsonArray("communities").map { it.asJsonObject["title"].asString }

    /** J12: a community group, opened from its link, is joined (with a chosen photo) and left with its toolbar button. */
    @Test
    fun aUserJoinsAndLeavesAGroupWithItsButton() {
        val host = signIn()
        Navigation.openMagazine(host, Magazine().apply {
            remoteid = "flipboard/community%2Fgadget-owners"; feedType = "community"; title = "Gadget Owners"; service = "flipboard"
        }, "test")
        val group = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        screen = group.window.decorView
        waitUntil("the group's Join button") { group.button("Join") != null }
        assertEquals("Gadget Owners", group.section?.title)
        group.button("Join")!!.performClick()

        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(all(sheet).filterIsInstance<TextView>().any { it.text.toString() == "Welcome to Gadget Owners" })
        val join = sheet.findViewById<View>(R.id.community_group_join_button)
        assertFalse(join.isEnabled)
        // The avatar that the group asks for: a photo chosen from the gallery.
        sheet.findViewById<View>(R.id.community_group_join_avatar).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1L)
        val pick = shadowOf(group).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val photo = File(group.cacheDir, "chosen.png")
        photo.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(group).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitUntil("the uploaded photo") { join.isEnabled }
        join.performClick()
        waitUntil("the joined group") { group.button("Joined") != null }
        assertEquals(listOf("Gadget Owners"), groups())
        val avatar = server("v1/flipboard/userInfo").getAsJsonArray("myServices")[0].asJsonObject.getAsJsonObject("profileImage")["largeURL"].asString
        assertTrue(URL(avatar).readBytes().isNotEmpty())

        group.button("Joined")!!.performClick()
        fun leave() = ShadowDialog.getLatestDialog()?.window?.decorView?.let { all(it) }.orEmpty()
            .filterIsInstance<TextView>().firstOrNull { it.text.toString() == "Leave" }
        waitUntil("the question whether to leave") { leave() != null }
        leave()!!.performClick()
        waitUntil("the left group") { group.button("Join") != null }
        assertEquals(emptyList<String>(), groups())
    }

    /** J12: a user invited by mail opens the invite link, accepts on the magazine's cover and becomes a contributor. */
    @Test
    fun anInvitedUserAcceptsFromTheLink() {
        // Carl's invite mail to his private magazine holds this link.
        val invite = URL(LocalServerApplication.current!!.baseUrl() + "/v1/social/shortenSection/1002?sectionid=flipboard/magazine%252Fmag-carl-drafts&createAction=inviteToContribute").readText()
        val link = com.google.gson.JsonParser.parseString(invite).asJsonObject["result"].asString
        signIn()
        val app = RuntimeEnvironment.getApplication()
        val handler = Robolectric.buildActivity(FlipboardUrlHandler::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
        var opened: Intent? = null
        waitUntil("the invited magazine to open") { (shadowOf(app).nextStartedActivity ?: shadowOf(handler).nextStartedActivity)?.let { opened = it }; opened != null }
        val magazine = Robolectric.buildActivity(SectionActivity::class.java, opened).setup().get()
        screen = magazine.window.decorView
        waitUntil("the invite's cover") { magazine.button("Accept invite") != null && magazine.button("Carl's Drafts") != null }
        magazine.button("Accept invite")!!.performClick()
        waitUntil("the accepted invite") {
            server("v1/curator/contributorMagazines").getAsJsonArray("magazines").any { it.asJsonObject["title"].asString == "Carl's Drafts" }
        }
    }
}
