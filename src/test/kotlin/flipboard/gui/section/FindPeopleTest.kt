/*
 * Signs in user 1002 through the account service, opens the profile's find-people screen and
 * follows the suggested user 1001 from the list. It then reads user 1001's followers from the
 * server after each step. Unfollowing happens on that user's profile, reached from the same row,
 * through the confirmation dialog. The test then waits for the list's button to read "Follow"
 * again and finishes on the second pager tab.
 */
package flipboard.gui.section

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.ProfileActivity
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.gui.FollowButton
import flipboard.gui.actionbar.FLToolbar
import flipboard.service.FlipboardManager
import flipboard.start.LocalServerApplication
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import flipboard.start.ScreenTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.net.URL
import java.time.Duration

/** The profile's find-people screen lists the people to follow; following one and unfollowing again are held by the server and shown on the button. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FindPeopleTest : ScreenTest() {
    /**
     * Returns the raw followers JSON for user 1001. Each check parses a fresh read, so every poll
     * sees the server's current state.
     */
    private fun followersOfRita(): String =
        URL(LocalServerApplication.current!!.baseUrl() + "/v1/social/followers/1001?serviceUserid=1001").readText()

    @Test
    fun followingASuggestedPersonIsHeldByTheServer() {
        FlipboardManager.instance.markFirstLaunchDone() // as the sign-in screen does
        // Logs in against the server and waits on the reply with blockingFirst. loginWithResult
        // then applies it to the app, and its callback sets the flag.
        val info = FlipboardManager.instance.contentService.accountService().login("carl", "curating123", null).blockingFirst()
        var signedIn = false
        FlipboardManager.instance.loginWithResult(info) { _, _, _ -> signedIn = true }
        waitUntil("the sign-in") { signedIn }
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        profile.findViewById<View>(R.id.profile_page_header_find_friends).performClick()
        // Tapping the find-friends header must start GenericFragmentActivity.
        val next = shadowOf(profile).nextStartedActivity
        assertEquals(GenericFragmentActivity::class.java.name, next.component?.className)
        val findPeople = Robolectric.buildActivity(GenericFragmentActivity::class.java, next).setup().get()
        val root = findPeople.window.decorView
        screen = root
        waitUntil("the suggested person") { shownTexts(root, "Rita Reader").isNotEmpty() }
        // Starts with no followers, so the single follower found later comes from the tap.
        assertEquals(0, JSONObject(followersOfRita()).getJSONArray("items").length())

        // Walks up from the name to the first ancestor that contains a FollowButton, which is that
        // person's row.
        val row = generateSequence(shownTexts(root, "Rita Reader").first() as View) { it.parent as? View }
            .first { all(it).any { v -> v is FollowButton } }
        val follow = all(row).filterIsInstance<FollowButton>().single()
        // The clickable part is the shown TextView reading "Follow" inside the FollowButton.
        all(follow).filterIsInstance<TextView>().first { it.isShown && it.text.toString() == "Follow" }.performClick()
        waitUntil("the follow on the server") { JSONObject(followersOfRita()).getJSONArray("items").length() == 1 }
        // The new follower is 1002, the signed-in user.
        assertEquals("1002", JSONObject(followersOfRita()).getJSONArray("items").getJSONObject(0).getString("userID"))
        fun followShown() = all(follow).any { it is TextView && it.isShown && it.text.toString() == "Follow" }
        waitUntil("the button to leave \"Follow\"") { !followShown() }

        // Her profile, opened from the list, shows her name and the button in its Following state; unfollowing
        // there, confirmed in the dialog, is held by the server and turns the list's button back to "Follow".
        row.performClick()
        // The profile is built from the intent that the row's click started.
        val herProfile = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(findPeople).nextStartedActivity).setup().get()
        val profileRoot = herProfile.window.decorView
        screen = profileRoot
        // These are lambdas so each poll looks the views up again and does not keep a view from
        // before loading finished.
        val toolbar = { all(profileRoot).filterIsInstance<FLToolbar>().firstOrNull { it.isShown && shownTexts(it, "Rita Reader").isNotEmpty() } }
        // The Following button is searched for only inside the toolbar that shows the name, and
        // matched by id.
        val following = { toolbar()?.let { all(it).firstOrNull { v -> v.id == R.id.following_button_internal && v.isShown } } }
        waitUntil("her name and the Following button in the toolbar") { following() != null }
        following()!!.performClick()
        waitUntil("the unfollow dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertTrue(shownTexts(ShadowDialog.getLatestDialog().window!!.decorView, "Stop following Rita Reader?").isNotEmpty())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive dialog button must remove the follow on the server.
        waitUntil("the unfollow on the server") { JSONObject(followersOfRita()).getJSONArray("items").length() == 0 }
        waitUntil("the button to show \"Follow\" again") { followShown() }

        // The next tab finds friends on a service of services.json, which the user has not connected.
        findPeople.findViewById<ViewPager>(R.id.suggested_users_pager).currentItem = 1
        // Setting the pager to item 1 opens the second tab; the wait passes once its sign-in
        // prompt for the unconnected service is shown.
        waitUntil("the service's sign-in prompt") { shownTexts(root, "Sign in to Twitter to find your friends.").isNotEmpty() }
    }
}
