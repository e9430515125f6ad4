/*
 * Signs in user 1001, marks the first launch done, and starts LaunchActivity in a landscape tablet
 * configuration. It checks that the launcher hands off to TabletTocActivity rather than the phone
 * home. The TOC is built from that intent and polled until its visible tiles show the user's
 * sections from the server.
 */
package flipboard.home

import android.widget.TextView
import app.ads2.SignInManager
import app.drawer.TocGridTile
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.start.ScreenTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** On a tablet the launcher opens the tablet TOC, which shows the signed-in user's sections from the server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class TabletTocTest : ScreenTest() {
    @Test
    fun theLauncherOpensTheTocWithTheUsersSections() {
        var signedIn = false
        // Login is asynchronous; the listener only sets the flag, and an error throws from the
        // callback.
        SignInManager.login("rita", "reading123", null, false, object : SignInManager.SignInListener {
            override fun onSignInError(errorMessage: String?, authFailedUserCredential: SignInManager.UserCredential?) = throw AssertionError(errorMessage)
            override fun onSignedIn(signInMethod: SignInManager.SignInMethod, isExistingUser: Boolean, userCredential: SignInManager.UserCredential?) { signedIn = true }
        })
        waitUntil("the sign-in") { signedIn }
        FlipboardManager.instance.markFirstLaunchDone()

        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val next = shadowOf(launch).nextStartedActivity
        // With the tablet qualifiers, the launcher's next activity must be the tablet TOC.
        assertEquals(TabletTocActivity::class.java.name, next.component?.className)
        val toc = Robolectric.buildActivity(TabletTocActivity::class.java, next).setup().get()
        screen = toc.window.decorView
        // Reads the titles of shown TocGridTile views and drops a leading "# ", so a tile reading
        // "# Technology" compares as "Technology".
        fun titles() = all(toc.window.decorView).filter { it is TocGridTile && it.isShown }
            .map { it.findViewById<TextView>(R.id.toc_grid_tile_title).text.toString().removePrefix("# ") }
        // containsAll lets other tiles be present as well.
        waitUntil("the user's sections") { titles().containsAll(listOf("Technology", "Tech Picks")) }
    }
}
