/*
 * A test in which a signed-in user sets the screensaver fetch mode to "Always" in
 * FlipboardDreamSettings. The test then starts FlipboardDreamService by hand and polls the dream's
 * window until it shows a title from the user's cover story. Each step waits for the asynchronous
 * result of the previous one: the sign-in, the fetch-mode sheet, the stored mode, and finally the
 * cover story on screen.
 */
package flipboard.activities

import android.app.Activity
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import app.ads2.SignInManager
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.start.ScreenTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** The screensaver fetch mode chosen in its settings ("Always") makes the dream fetch and show the cover stories. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DreamTest : ScreenTest() {
    @Test
    fun theDreamShowsTheCoverStoriesFetchedAsTheSettingsSay() {
        // The flag is set by the listener's success callback. An error callback throws at once
        // with the server's message.
        var signedIn = false
        SignInManager.login("rita", "reading123", null, false, object : SignInManager.SignInListener {
            override fun onSignInError(errorMessage: String?, authFailedUserCredential: SignInManager.UserCredential?) = throw AssertionError(errorMessage)
            override fun onSignedIn(signInMethod: SignInManager.SignInMethod, isExistingUser: Boolean, userCredential: SignInManager.UserCredential?) { signedIn = true }
        })
        waitUntil("the sign-in") { signedIn }

        // The system's screensaver settings open the dream's settings activity; "Always" is picked.
        val settings = Robolectric.buildActivity(FlipboardDreamSettings::class.java).setup().get()
        val list = settings.findViewById<ListView>(R.id.settings_listview)
        // Clicking list position 1 opens the fetch mode sheet. The row view is built from the
        // adapter only so that the click has a view to pass.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        waitUntil("the fetch mode sheet") { ShadowDialog.getLatestDialog() is AlertDialog }
        val sheet = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Sheet position 1 is the option that the next wait confirms as ALWAYS.
        sheet.performItemClick(sheet.adapter.getView(1, null, sheet), 1, 1)
        waitUntil("the choice") { FlipboardDreamSettings.getFetchMode() == FlipboardDreamSettings.FetchMode.ALWAYS }

        // The system starts the dream in a window of its own.
        val dream = Robolectric.buildService(FlipboardDreamService::class.java).create().get()
        val window = Robolectric.buildActivity(Activity::class.java).setup().get().window
        // A DreamService gets its window from the system. Setting the private field hands it an
        // activity's window so that attaching and starting the dream draw somewhere the test can
        // read.
        ReflectionHelpers.setField(dream, "mWindow", window)
        dream.onAttachedToWindow()
        dream.onDreamingStarted()
        screen = window.decorView
        // The user's cover story must already exist here; the !! fails the test otherwise.
        val cover = FlipboardManager.instance.user.getCoverStory()!!
        waitUntil("a cover story on the dream") {
            // Only items that have an image and a title count. The wait also keeps polling while
            // the cover story has no items yet.
            val titles = cover.items.orEmpty().filter { it.availableImage != null }.mapNotNull { it.title }
            titles.isNotEmpty() && shownTexts(window.decorView) { it in titles }.isNotEmpty()
        }
    }
}
