package flipboard.createMagazine

import android.app.Activity
import android.widget.EditText
import ads.reporting.MagazineHelper
import com.flipboard.composeBridge.SocialTestSupport.server
import com.flipboard.composeBridge.SocialTestSupport.signIn
import com.flipboard.composeBridge.SocialTestSupport.waitFor
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J12: from a topic, the user makes a group magazine: the stand-in holds it and the user has it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CreateGroupMagazineTest {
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
}
