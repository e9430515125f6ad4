/*
 * Drives group magazines, boards, contributor lists, community groups and contributor invites
 * through real activities under Robolectric, against the local server that LocalServerApplication
 * runs. Each test signs in, starts an activity from an intent, and takes the next intent that
 * activity started to build the following screen. It then clicks views or calls Compose semantics
 * actions directly. The helpers in the base class (signIn, server, waitFor, waitUntil, nodes, all)
 * poll until the screen or the server shows the expected state. The outcome is checked both on
 * screen and in the server's JSON, so a passing test shows the request really reached the server.
 */
package flipboard.createMagazine

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.ViewFlipper
import ads.reporting.MagazineHelper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import app.ads2.Navigation
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.SocialTestSupport.nodes
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.flipboard.composeBridge.SocialTestSupport.server
import com.flipboard.composeBridge.SocialTestSupport.textOf
import com.flipboard.composeBridge.SocialTestSupport.signIn
import com.flipboard.composeBridge.SocialTestSupport.waitFor
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.SectionActivity
import flipboard.gui.MagazineInfoDialog
import flipboard.gui.actionbar.FLToolbar
import flipboard.core.R
import flipboard.service.FeedUpdater
import flipboard.model.Commentary
import flipboard.model.Magazine
import flipboard.service.FlipboardUrlHandler
import flipboard.start.LocalServerApplication
import flipboard.start.ScreenTest
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SettingsPreferences
import flipboard.toolbox.usage.UsageEvent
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
import page.editMagazine
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.URL

/** The user makes a group magazine and edits it, lists a magazine's contributors, and makes a board. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CreateGroupMagazineTest : ScreenTest() {

    /**
     * Collects the text of every visible TextView among the views that all returns for the
     * window's decor view, so a check can ask whether a label is on screen without knowing its
     * view id.
     */
    private fun shown(activity: Activity) =
        all(activity.window.decorView).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    /**
     * Builds and fully sets up a SectionActivity for the section id, to serve as a host that later
     * calls can start activities from.
     */
    private fun openSection(id: String): SectionActivity {
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), id, "test", null, null, null, false)
        return Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
    }

    @Test
    fun creatingAGroupMagazineMakesItOnTheServer() {
        signIn()
        val topicId = "flipboard/topic%2Ftechnology"
        // The topic's own screen is the host; the magazine-create call below starts its next
        // activity from it for a result.
        val host = openSection(topicId)
        val topic = Section(topicId, "topic", "Technology", "flipboard", null, false)
        MagazineHelper.startMagazineCreateFor(host, topic, topicId, "magazine_create")
        // Because the create screen is started for a result, the request is read with
        // nextStartedActivityForResult rather than nextStartedActivity.
        val request = shadowOf(host).nextStartedActivityForResult
        assertEquals(CreateCustomMagazineActivity::class.java.name, request.intent.component?.className)

        val create = Robolectric.buildActivity(CreateCustomMagazineActivity::class.java, request.intent).setup().get()
        create.findViewById<EditText>(R.id.create_magazine_title_input).setText("Gadget Talk")
        create.findViewById<View>(R.id.create_magazine_button).performClick()
        // Creation is asynchronous, so the test polls until the activity finishes itself, which
        // only then has a result code and intent to read.
        waitFor("the magazine to be made") { create.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(create).resultCode)
        val magazineId = shadowOf(create).resultIntent.getStringExtra(CreateCustomMagazineActivity.EXTRA_MAGAZINE_ID)
        assertTrue(shadowOf(create).resultIntent.getBooleanExtra(CreateCustomMagazineActivity.EXTRA_MAGAZINE_WAS_GROUP, false))
        // The server's own list of the user's magazines; one entry titled as typed proves exactly
        // one magazine was made.
        val held = server("v1/curator/magazines").getAsJsonArray("magazines").map { it.asJsonObject }
        assertEquals(listOf("Gadget Talk"), held.map { it["title"].asString })
        assertEquals(magazineId, held[0]["remoteid"].asString)
        // Besides the server, the signed-in user's local magazine list must also hold the new id.
        assertTrue(FlipboardManager.instance.user.magazines.any { it.remoteid == magazineId })

        // Editing it (the magazine page's menu) renames the same magazine.
        val magazine = FlipboardManager.instance.user.getOrCreateSection(magazineId, "magazine", "Gadget Talk", "flipboard", null, false)
        // Opens the editor from the host; the next started intent is the ComposeBridgeActivity
        // that hosts the Compose edit form.
        editMagazine(host, magazine, true, UsageEvent.MethodEventData.overflow_menu, "test")
        val editor = Robolectric.buildActivity(ComposeBridgeActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // Compose lays out asynchronously, so this waits until some node offers a SetText action;
        // the first such node is then taken as the title field.
        waitFor("the editor's fields") { nodes(editor).any { it.config.getOrNull(SemanticsActions.SetText) != null } }
        nodes(editor).first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Gadget Chat"))
        // The top bar's second button (the check mark) saves the magazine.
        nodes(editor).filter { it.config.getOrNull(SemanticsActions.OnClick) != null }[1]
            .config[SemanticsActions.OnClick].action!!.invoke()
        waitFor("the edit to be saved") { editor.isFinishing }
        // Same server list as after creation: still one magazine with the same remoteid, now under
        // the new title, so the edit renamed it rather than adding another.
        val edited = server("v1/curator/magazines").getAsJsonArray("magazines").map { it.asJsonObject }
        assertEquals(listOf("Gadget Chat"), edited.map { it["title"].asString })
        assertEquals(magazineId, edited[0]["remoteid"].asString)
    }

    @Test
    fun aMagazinesContributorsAreListed() {
        signIn()
        val magazineId = "flipboard/magazine%2Fmag-tech-picks"
        val host = openSection(magazineId)
        val magazine = FlipboardManager.instance.user.getOrCreateSection(magazineId, "magazine", null, null, null, false)
        // Refreshes the magazine's feed and waits for its items before the contributors screen
        // opens, so the magazine is loaded by then.
        FeedUpdater.refreshSection(magazine, false, false)
        waitFor("the magazine's items") { magazine.items.isNotEmpty() }
        Navigation.openContributors(host, magazineId, "test")
        val list = Robolectric.buildActivity(GenericFragmentActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // The header count and the contributor's name must both be shown together; either one
        // alone keeps the wait going.
        waitFor("the contributors") { shown(list).containsAll(listOf("1 contributor", "Rita Reader")) }
    }

    @Test
    fun aContributorRemovalThatFailsLeavesTheListToTheScreen() {
        // The magazine's owner, Carl, removes its contributor.
        val host = signIn("carl", "curating123", "1002")
        val magazineId = "flipboard/magazine%2Fmag-tech-picks"
        val magazine = FlipboardManager.instance.user.getOrCreateSection(magazineId, "magazine", null, null, null, false)
        FeedUpdater.refreshSection(magazine, false, false)
        waitFor("the magazine's items") { magazine.items.isNotEmpty() }
        Navigation.openContributors(host, magazineId, "test")
        // The controller is kept, not only the activity, so the test can pause the screen later.
        val screen = Robolectric.buildActivity(GenericFragmentActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val rows = screen.get().findViewById<ListView>(R.id.magazine_contributors_list)
        // Finds the list's child row whose subtree has a TextView with the contributor's name, or
        // null once that row is gone.
        fun rita() = (0 until rows.childCount).map { rows.getChildAt(it) }.firstOrNull { row -> all(row).any { it is TextView && it.text.toString() == "Rita Reader" } }
        waitFor("the contributors") { rita() != null }
        // A long press on the row brings up the Remove action; performLongClick returns false if
        // nothing handled it.
        assertTrue(rita()!!.performLongClick())
        fun remove() = all(screen.get().window.decorView).firstOrNull { it is Button && it.isShown && it.text.toString() == "Remove" }
        waitFor("the remove action") { remove() != null }
        remove()!!.performClick()
        // The row must be gone and the ListView's count must match its adapter's, so the removal
        // has reached both before the server is stopped.
        waitFor("the row to go") { rita() == null && rows.count == rows.adapter.count }

        // The server cannot be reached when leaving the screen sends the removal.
        LocalServerApplication.current!!.stop()
        screen.pause()
        // Until the main thread takes the failure, the list view and its adapter agree on the rows.
        val end = System.currentTimeMillis() + 3000
        // Polls every 20 ms for up to 3000 ms while the two counts still agree; the loop ends
        // early only if they diverge, and the assert below then fails.
        while (System.currentTimeMillis() < end && rows.count == rows.adapter.count) Thread.sleep(20)
        assertEquals(rows.count, rows.adapter.count)
        // After the failure the adapter must again hold a Commentary by the removed contributor,
        // so the failed removal puts the row back.
        waitFor("the row to come back") { (0 until rows.adapter.count).any { (rows.adapter.getItem(it) as Commentary).authorDisplayName == "Rita Reader" } }
    }

    @Test
    fun aBoardIsMadeFromPickedSources() {
        signIn()
        val host = openSection("flipboard/topic%2Ftechnology")
        // Launched as a Board with 0 as the final argument; the create screen is read from the
        // started-for-result intent as in the first test.
        CreateCustomMagazineActivity.launch(host, CreateCustomMagazineActivity.MagazineType.Board, false, "test", 0)
        val create = Robolectric.buildActivity(CreateCustomMagazineActivity::class.java, shadowOf(host).nextStartedActivityForResult.intent).setup().get()
        create.findViewById<EditText>(R.id.create_magazine_title_input).setText("Morning Reads")
        val button = create.findViewById<View>(R.id.create_magazine_button)
        // The first click on the shared button is Next, which moves the flipper to the source
        // picker.
        button.performClick()

        // Next shows the picker of the user's sections, and the button becomes Done.
        val flipper = create.findViewById<ViewFlipper>(R.id.create_magazine_view_flipper)
        // Both the picker's RecyclerView in the flipper's current view and the Technology label
        // must be present before a source is picked.
        waitFor("the source picker") { flipper.currentView.findViewById<View>(R.id.bag_board_sources_recyclerview) != null && "Technology" in shown(create) }
        assertTrue(shown(create).contains(create.getString(R.string.done_button)))
        all(flipper.currentView).filterIsInstance<TextView>().first { it.text.toString() == "Technology" && it.isShown }
            .let { generateSequence(it as View) { v -> v.parent as? View }.first { v -> v.hasOnClickListeners() } }.performClick()
        // The same button, now labelled Done, creates the board.
        button.performClick()
        waitFor("the board to be made") { create.isFinishing }

        // The first board in the server's results must carry the typed title and exactly the one
        // picked section as its subsections.
        val board = server("v1/flipboard/boards").getAsJsonArray("results")[0].asJsonObject
        assertEquals("Morning Reads", board["title"].asString)
        assertEquals(listOf("flipboard/topic%2Ftechnology"), board.getAsJsonArray("subsections").map { it.asJsonObject["remoteid"].asString })
    }

    /**
     * The first shown FLToolbar in the window, or null while none is shown yet.
     */
    private fun SectionActivity.toolbar(): View? = all(window.decorView).firstOrNull { it is FLToolbar && it.isShown }

    /** The magazine info sheet's window, once a tap on the toolbar has opened it. */
    private fun SectionActivity.infoSheet(): View? =
        (supportFragmentManager.findFragmentByTag("Magazine Info") as? MagazineInfoDialog)?.dialog?.window?.decorView

    /**
     * Finds a shown TextView by its exact text, so buttons are matched by label and null means not
     * yet shown.
     */
    private fun SectionActivity.button(text: String): TextView? =
        all(window.decorView).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text && it.isShown }

    /**
     * Titles of the communities that the server lists for the member, used to check the joined and
     * left state.
     */
    private fun groups() = server("v1/community/member").getAsJsonArray("communities").map { it.asJsonObject["title"].asString }

    /** A community group, opened from its link, is joined (with a chosen photo) and left with its toolbar button. */
    @Test
    fun aUserJoinsAndLeavesAGroupWithItsButton() {
        // Opening the community from a Magazine model makes the host start a SectionActivity for
        // it, which is read as the next started intent.
        val host = signIn()
        Navigation.openMagazine(host, Magazine().apply {
            remoteid = "flipboard/community%2Fgadget-owners"; feedType = "community"; title = "Gadget Owners"; service = "flipboard"
        }, "test")
        val group = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // Points the base class's screen at the group's window before the waits below.
        screen = group.window.decorView
        waitUntil("the group's Join button") { group.button("Join") != null }
        assertEquals("Gadget Owners", group.section?.title)
        group.button("Join")!!.performClick()

        // The Join click shows a dialog; its window is the join sheet whose button stays disabled
        // until an avatar is given.
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(all(sheet).filterIsInstance<TextView>().any { it.text.toString() == "Welcome to Gadget Owners" })
        val join = sheet.findViewById<View>(R.id.community_group_join_button)
        assertFalse(join.isEnabled)
        // The avatar that the group asks for: a photo chosen from the gallery.
        sheet.findViewById<View>(R.id.community_group_join_avatar).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1L)
        // The dialog's list entry at position 1 must start a pick for result, and its action must
        // be ACTION_GET_CONTENT, a gallery pick.
        val pick = shadowOf(group).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val photo = File(group.cacheDir, "chosen.png")
        // Writes a real 64 by 64 PNG into the cache directory, so the Uri handed back as the pick
        // result points to a readable image.
        photo.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(group).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // Join becomes enabled only after the chosen photo has been taken in, so the wait is on
        // isEnabled rather than on a fixed delay.
        waitUntil("the uploaded photo") { join.isEnabled }
        join.performClick()
        waitUntil("the joined group") { group.button("Joined") != null }
        assertEquals(listOf("Gadget Owners"), groups())
        // The profile image URL is read from the server's user info and fetched, so the upload
        // must have stored non-empty bytes there.
        val avatar = server("v1/flipboard/userInfo").getAsJsonArray("myServices")[0].asJsonObject.getAsJsonObject("profileImage")["largeURL"].asString
        assertTrue(URL(avatar).readBytes().isNotEmpty())

        group.button("Joined")!!.performClick()
        // The Leave label in the latest dialog, or null while there is no dialog or no such label;
        // orEmpty covers a missing dialog or window.
        fun leave() = ShadowDialog.getLatestDialog()?.window?.decorView?.let { all(it) }.orEmpty()
            .filterIsInstance<TextView>().firstOrNull { it.text.toString() == "Leave" }
        waitUntil("the question whether to leave") { leave() != null }
        leave()!!.performClick()
        waitUntil("the left group") { group.button("Join") != null }
        assertEquals(emptyList<String>(), groups())
    }

    /** Rita signs in and opens the link of Carl's invite mail to his magazine [target]. */
    private fun openInviteLink(target: String): SectionActivity {
        // Asks the server, as user 1002, for a shortened invite-to-contribute link; the section
        // id's own %2F is encoded again as %252F so the query carries it intact.
        val invite = URL(LocalServerApplication.current!!.baseUrl() + "/v1/social/shortenSection/1002?sectionid=flipboard/magazine%252F$target&createAction=inviteToContribute").readText()
        val link = com.google.gson.JsonParser.parseString(invite).asJsonObject["result"].asString
        signIn()
        val app = RuntimeEnvironment.getApplication()
        val handler = Robolectric.buildActivity(FlipboardUrlHandler::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
        var opened: Intent? = null
        // The handler may start the magazine either through the application or through itself, so
        // both shadows are checked; nextStartedActivity removes the intent it returns, so the
        // first one found is kept in opened.
        waitUntil("the invited magazine to open") { (shadowOf(app).nextStartedActivity ?: shadowOf(handler).nextStartedActivity)?.let { opened = it }; opened != null }
        // The opened magazine's window also becomes the base class's screen.
        return Robolectric.buildActivity(SectionActivity::class.java, opened).setup().get().also { screen = it.window.decorView }
    }

    /** A user invited by mail opens the invite link, accepts on the magazine's cover and becomes a contributor. */
    @Test
    fun anInvitedUserAcceptsFromTheLink() {
        // Carl's private magazine.
        val magazine = openInviteLink("mag-carl-drafts")
        // The cover must show both the Accept invite button and the magazine title before the
        // accept is tapped.
        waitUntil("the invite's cover") { magazine.button("Accept invite") != null && magazine.button("Carl's Drafts") != null }
        magazine.button("Accept invite")!!.performClick()
        waitUntil("the accepted invite") {
            // Accepting counts once the server lists the magazine among the user's contributor
            // magazines.
            server("v1/curator/contributorMagazines").getAsJsonArray("magazines").any { it.asJsonObject["title"].asString == "Carl's Drafts" }
        }
    }

    /** Invited to a public magazine, the user accepts on its info sheet and is listed among its contributors. */
    @Test
    fun anInvitedUserAcceptsOnAPublicMagazinesInfoSheet() {
        // Carl's new public magazine, with a post of his, to which he invites Rita by mail.
        val base = LocalServerApplication.current!!.baseUrl()
        // Made directly at the server as user 1002; the magazineTarget it returns is used for the
        // post, the invite link and the contributors id.
        val made = com.google.gson.JsonParser.parseString(URL("$base/v1/curator/createMagazine/1002?title=Garden%20Notes").readText()).asJsonObject
        val target = made.getAsJsonObject("magazine")["magazineTarget"].asString
        // Posts an item to the new magazine, so it is not empty when opened.
        URL("$base/v1/social/shareWithComment/1002?target=$target&text=First%20shoots").readText()
        // Turned on before the magazine opens; the toolbar tap later is expected to open the
        // MagazineInfoDialog that infoSheet looks up.
        SettingsPreferences.settingsPreferences.edit().putBoolean("pref_key_enable_venetia_magazine_info_sheet", true).commit()
        val magazine = openInviteLink(target)
        waitUntil("the magazine's toolbar") { magazine.toolbar() != null }
        magazine.toolbar()!!.performClick()
        // The Compose node in the info sheet whose text is Accept invite and that has a click
        // action, or null while the sheet is not shown.
        fun accept() = magazine.infoSheet()?.let { nodes(it) }.orEmpty().firstOrNull { textOf(it) == "Accept invite" && it.config.getOrNull(SemanticsActions.OnClick) != null }
        waitFor("the info sheet's Accept invite") { accept() != null }
        accept()!!.config[SemanticsActions.OnClick].action!!.invoke()
        waitFor("the accepted invite") {
            server("v1/curator/contributorMagazines").getAsJsonArray("magazines").any { it.asJsonObject["title"].asString == "Garden Notes" }
        }
        // Searches the latest dialog's views for a TextView whose text equals the welcome message;
        // orEmpty keeps this false while there is no dialog.
        waitFor("the welcome aboard") { ShadowDialog.getLatestDialog()?.window?.decorView?.let { all(it) }.orEmpty().any { (it as? TextView)?.text == "Welcome aboard!" } }
        // The id is the section form of the target, which the contributors screen expects.
        Navigation.openContributors(magazine, "flipboard/magazine%2F$target", "test")
        val list = Robolectric.buildActivity(GenericFragmentActivity::class.java, shadowOf(magazine).nextStartedActivity).setup().get()
        waitFor("the contributors") { shown(list).containsAll(listOf("1 contributor", "Rita Reader")) }
    }

    /** The owner opens her own magazine's info sheet: she is shown as its owner and may invite others. */
    @Test
    fun theOwnersInfoSheetOffersInvite() {
        val base = LocalServerApplication.current!!.baseUrl()
        // Made at the server for user 1001 before sign-in, so the magazine list loaded at sign-in
        // can include it.
        URL("$base/v1/curator/createMagazine/1001?title=Reading%20List").readText()
        SettingsPreferences.settingsPreferences.edit().putBoolean("pref_key_enable_venetia_magazine_info_sheet", true).commit()
        val host = signIn()
        val user = FlipboardManager.instance.user
        // The user's magazine list fills in after sign-in, so the test waits for the new one
        // before opening it.
        waitFor("her magazines") { user.magazines.any { it.title == "Reading List" } }
        Navigation.openMagazine(host, user.magazines.first { it.title == "Reading List" }, "test")
        val magazine = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        screen = magazine.window.decorView
        // Both the toolbar and the empty-magazine message must be shown, so the magazine screen is
        // fully laid out before the toolbar tap.
        waitUntil("her empty magazine") { magazine.toolbar() != null && magazine.button("This magazine is empty") != null }
        magazine.toolbar()!!.performClick()
        fun texts() = magazine.infoSheet()?.let { nodes(it) }.orEmpty().map { textOf(it) }
        // The info sheet shows the title in upper case.
        waitFor("the info sheet") { "READING LIST" in texts() }
        // The button by the title says OWNER (not FOLLOW or UNFOLLOW); the byline and the Invite button are the owner's.
        assertTrue(texts().toString(), texts().containsAll(listOf("OWNER", "By Rita Reader (you)", "Invite")))
        // The text list is the assertion message, so a failure shows what the sheet held.
        assertFalse(texts().toString(), texts().any { it == "FOLLOW" || it == "UNFOLLOW" })
    }
}
