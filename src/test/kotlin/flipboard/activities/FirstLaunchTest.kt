/*
 * Onboarding tests. On a phone, FirstLaunchCoverActivity's "Get started" must start
 * TopicPickerActivity. On a tablet, LaunchActivity routes to FirstLaunchCategoryPickerActivity,
 * where the test checks the logo's pixel and the "Sign in" link. It then picks the second topic
 * tile and presses done. The sign-up that done requests is completed in AccountLoginActivity, and
 * its result is fed back into the picker by hand. Only then does the picker start
 * TabletTocActivity, and the picked topic must be among the user's sections.
 */
package flipboard.activities

import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ads2.Navigation
import flipboard.core.R
import flipboard.gui.FLStaticTextView
import flipboard.home.TabletTocActivity
import flipboard.model.FirstRunSection
import flipboard.service.FlipboardManager
import flipboard.start.ScreenTest
import flipboard.start.shot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The first-launch cover's "Get started" opens the topic picker, which shows the server's topics; on a tablet
 * the launcher opens the category picker, whose cover's "Sign in" opens the sign-in screen and whose picks, once the user
 * has signed up, go to the tablet TOC.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FirstLaunchTest : ScreenTest() {
    /**
     * Collects every TextView under a view, hidden ones included. Views that are neither a
     * TextView nor a ViewGroup add nothing.
     */
    private fun texts(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun getStartedOpensTheTopicPicker() {
        val intent = Navigation.createFirstLaunchIntent(RuntimeEnvironment.getApplication(), "firstlaunch")
        val cover = Robolectric.buildActivity(FirstLaunchCoverActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val button = cover.findViewById<View>(R.id.first_launch_get_started_button)
        // The label can be any descendant of the button, or the button itself.
        assertTrue(texts(button).any { it.text.toString() == "Get started" })
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val next = shadowOf(cover).nextStartedActivity
        assertEquals(TopicPickerActivity::class.java.name, next.component?.className)
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aTabletsCategoryPickerGoesOnToTheToc() {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val first = shadowOf(launch).nextStartedActivity
        assertEquals(FirstLaunchCategoryPickerActivity::class.java.name, first.component?.className)
        val picker = Robolectric.buildActivity(FirstLaunchCategoryPickerActivity::class.java, first).setup().get()
        screen = picker.window.decorView
        // The cover: the logo shows (white on the brand red) and its "Sign in" opens the sign-in screen.
        val cover = shot(picker.window.decorView, "tablet-first-launch-cover")
        val logo = picker.findViewById<View>(R.id.first_launch_flipboard_logo)
        val at = IntArray(2).also { logo.getLocationInWindow(it) }
        // Samples the pixel at the logo's centre in window coordinates, which must be pure white.
        assertEquals(Color.WHITE, cover.getPixel(at[0] + logo.width / 2, at[1] + logo.height / 2))
        tap(textView(picker.window.decorView, "Sign in")!!)
        // The sign-in screen was started for a result. It is built from that request's intent.
        val signIn = Robolectric.buildActivity(AccountLoginActivity::class.java, shadowOf(picker).nextStartedActivityForResult.intent).setup().get()
        // Consuming the duplicate plain start keeps later checks of the queue about newer starts
        // only.
        shadowOf(picker).nextStartedActivity // the same sign-in screen
        assertTrue(shownTexts(signIn.window.decorView, signIn.getString(R.string.account_login_header)).isNotEmpty())
        // Tiles are recognised by their FirstRunSection tag and listed in view order.
        val tiles = all(picker.window.decorView).filter { it.tag is FirstRunSection }
        assertEquals(listOf("Technology", "Cooking", "Travel"), tiles.map { it.findViewById<FLStaticTextView>(R.id.first_run_tile_title).text.toString() })
        // Index 1 is the "Cooking" tile, the section the final assertion expects.
        tiles[1].performClick()
        picker.findViewById<View>(R.id.first_run_done_button).performClick()

        // The done button asks the user to sign up first.
        val request = shadowOf(picker).nextStartedActivityForResult
        val login = Robolectric.buildActivity(AccountLoginActivity::class.java, request.intent).setup().get()
        screen = login.window.decorView
        typeNewAccount(login, "tess@example.com", "tablet123", "Tess Tablet", "tess")
        val done = login.findViewById<View>(R.id.account_login_details_next_button)
        // The next button turns enabled only once the typed details are accepted, so the test
        // polls for it before clicking.
        waitUntil("the details' next button") { done.isEnabled }
        done.performClick()
        waitUntil("the sign-up to end") { login.isFinishing }
        // Robolectric does not deliver results between separately built activities. The login's
        // result code and intent are passed to the picker by hand.
        shadowOf(picker).receiveResult(request.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)

        screen = picker.window.decorView
        shadowOf(picker).nextStartedActivity // the sign-up screen
        // The picker starts the TOC only after handling the sign-up result, so the test polls for
        // it.
        waitUntil("the tablet TOC") { shadowOf(picker).peekNextStartedActivity() != null }
        assertEquals(TabletTocActivity::class.java.name, shadowOf(picker).nextStartedActivity.component?.className)
        // Proves the picked tile was saved as a followed section, not just that the TOC opened.
        assertTrue(FlipboardManager.instance.user.sections.any { it.remoteId == "flipboard/topic%2Fcooking" })
    }
}
