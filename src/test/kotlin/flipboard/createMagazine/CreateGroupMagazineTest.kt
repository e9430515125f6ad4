package flipboard.createMagazine

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewFlipper
import ads.reporting.MagazineHelper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import app.ads2.Navigation
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.SocialTestSupport.nodes
import com.flipboard.composeBridge.SocialTestSupport.server
import com.flipboard.composeBridge.SocialTestSupport.signIn
import com.flipboard.composeBridge.SocialTestSupport.waitFor
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import page.editMagazine

/** J12: the user makes a group magazine and edits it, lists a magazine's contributors, and makes a board. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CreateGroupMagazineTest {
    private fun all(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

    private fun shown(activity: Activity) =
        all(activity.window.decorView).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    private fun openSection(id: String): SectionActivity {
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), id, "test", null, null, null, false)
        return Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
    }

    @Test
    fun creatingAGroupMagazineMakesItOnTheServer() {
        signIn()
        val topicId = "flipboard/topic%2Ftechnology"
        val host = openSection(topicId)
        val topic = Section(topicId, "topic", "Technology", "flipboard", null, false)
        MagazineHelper.startMagazineCreateFor(host, topic, topicId, "magazine_create")
        val request = shadowOf(host).nextStartedActivityForResult
        assertEquals(CreateCustomMagazineActivity::class.java.name, request.intent.component?.className)

        val create = Robolectric.buildActivity(CreateCustomMagazineActivity::class.java, request.intent).setup().get()
        create.findViewById<EditText>(R.id.create_magazine_title_input).setText("Gadget Talk")
        create.findViewById<View>(R.id.create_magazine_button).performClick()
        waitFor("the magazine to be made") { create.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(create).resultCode)
        val magazineId = shadowOf(create).resultIntent.getStringExtra(CreateCustomMagazineActivity.EXTRA_MAGAZINE_ID)
        assertTrue(shadowOf(create).resultIntent.getBooleanExtra(CreateCustomMagazineActivity.EXTRA_MAGAZINE_WAS_GROUP, false))
        val held = server("v1/curator/magazines").getAsJsonArray("magazines").map { it.asJsonObject }
        assertEquals(listOf("Gadget Talk"), held.map { it["title"].asString })
        assertEquals(magazineId, held[0]["remoteid"].asString)
        assertTrue(FlipboardManager.instance.user.magazines.any { it.remoteid == magazineId })

        // Editing it (the magazine page's menu) renames the same magazine.
        val magazine = FlipboardManager.instance.user.getOrCreateSection(magazineId, "magazine", "Gadget Talk", "flipboard", null, false)
        editMagazine(host, magazine, true, UsageEvent.MethodEventData.overflow_menu, "test")
        val editor = Robolectric.buildActivity(ComposeBridgeActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        waitFor("the editor's fields") { nodes(editor).any { it.config.getOrNull(SemanticsActions.SetText) != null } }
        nodes(editor).first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Gadget Chat"))
        // The top bar's second button (the check mark) saves the magazine.
        nodes(editor).filter { it.config.getOrNull(SemanticsActions.OnClick) != null }[1]
            .config[SemanticsActions.OnClick].action!!.invoke()
        waitFor("the edit to be saved") { editor.isFinishing }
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
        FeedUpdater.refreshSection(magazine, false, false)
        waitFor("the magazine's items") { magazine.items.isNotEmpty() }
        Navigation.openContributors(host, magazineId, "test")
        val list = Robolectric.buildActivity(GenericFragmentActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        waitFor("the contributors") { shown(list).containsAll(listOf("1 contributor", "Rita Reader")) }
    }

    @Test
    fun aBoardIsMadeFromPickedSources() {
        signIn()
        val host = openSection("flipboard/topic%2Ftechnology")
        CreateCustomMagazineActivity.launch(host, CreateCustomMagazineActivity.MagazineType.Board, false, "test", 0)
        val create = Robolectric.buildActivity(CreateCustomMagazineActivity::class.java, shadowOf(host).nextStartedActivityForResult.intent).setup().get()
        create.findViewById<EditText>(R.id.create_magazine_title_input).setText("Morning Reads")
        val button = create.findViewById<View>(R.id.create_magazine_button)
        button.performClick()

        // Next shows the picker of the user's sections, and the button becomes Done.
        val flipper = create.findViewById<ViewFlipper>(R.id.create_magazine_view_flipper)
        waitFor("the source picker") { flipper.currentView.findViewById<View>(R.id.bag_board_sources_recyclerview) != null && "Technology" in shown(create) }
        assertTrue(shown(create).contains(create.getString(R.string.done_button)))
        all(flipper.currentView).filterIsInstance<TextView>().first { it.text.toString() == "Technology" && it.isShown }
            .let { generateSequence(it as View) { v -> v.parent as? View }.first { v -> v.hasOnClickListeners() } }.performClick()
        button.performClick()
        waitFor("the board to be made") { create.isFinishing }

        val board = server("v1/flipboard/boards").getAsJsonArray("results")[0].asJsonObject
        assertEquals("Morning Reads", board["title"].asString)
        assertEquals(listOf("flipboard/topic%2Ftechnology"), board.getAsJsonArray("subsections").map { it.asJsonObject["remoteid"].asString })
    }
}
