/*
 * Drives the account screens under Robolectric against the local test server. Tests type into
 * fields and call performClick on views found by id, then poll the main looper until the user, a
 * dialog, a toast or the screen's finishing changes. Every test sets
 * FlipboardManager.skipSavedCredentials before building AccountLoginActivity. waitFor gives up
 * after 10 s with the current uid and any shown dialog message in its failure. Results on the
 * server side are checked by fetching userInfo over HTTP, and one test stops the server midway and
 * restarts it on the same port with the stock data file.
 */
package flipboard.activities

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.start.LocalServerApplication
import org.json.JSONObject
import flipboard.start.ScreenTest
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
import org.robolectric.shadows.ShadowToast
import stubs.server.FlapServer
import java.io.File
import java.net.URL
import java.time.Duration

/** E-mail sign-in changes the user (a wrong password shows the sign-in error); the e-mail changes with the password; logging out returns to the first launch; a sign-up takes the new account's details. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SignInTest : ScreenTest() {
    /**
     * Each pass runs 50 ms of looper time and sleeps 20 ms for real. The timeout assert runs only
     * while the condition is false, so a condition that already holds returns at once.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what (user ${FlipboardManager.instance.user.uid}, dialog: ${dialogText()})",
                System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /**
     * Returns the message of the latest dialog only if it is an AlertDialog that is still showing,
     * and null otherwise; callers wait for a non-null value to see an error dialog.
     */
    private fun dialogText(): String? = (ShadowDialog.getLatestDialog() as? AlertDialog)
        ?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * Blocking HTTP read of the user's info from the server's base URL, returning the first entry
     * of myServices. The JSON getters throw if a field is missing.
     */
    private fun userInfoAtStandIn(uid: String) = JSONObject(URL(LocalServerApplication.current!!.baseUrl() + "/v1/flipboard/userInfo/$uid").readText())
        .getJSONArray("myServices").getJSONObject(0)

    /**
     * The e-mail the server holds for uid 1001, the account signed in below.
     */
    private fun emailAtStandIn() = userInfoAtStandIn("1001").getString("email")

    @Test
    fun signInWithEmailThenLogOut() {
        val app = RuntimeEnvironment.getApplication()
        // Set before the login screen is built; the next line asserts the test does not already
        // start as uid 1001.
        FlipboardManager.skipSavedCredentials = true
        assertTrue(FlipboardManager.instance.user.uid != "1001")
        val login = Robolectric.buildActivity(AccountLoginActivity::class.java,
            AccountLoginActivity.createIntent(app, isLoginOnly = true, inFirstLaunch = false, navFrom = "settings")).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        // E-mail flow: choose e-mail, type the address and press Next. The same Next button then
        // submits the password.
        login.findViewById<View>(R.id.account_login_email_button).performClick()
        login.findViewById<EditText>(R.id.account_login_username_or_email).setText("rita@example.com")
        login.findViewById<View>(R.id.account_login_email_next_button).performClick()
        val password = login.findViewById<EditText>(R.id.account_login_password)
        val next = login.findViewById<View>(R.id.account_login_email_next_button)
        // Next must be clickable again, with the password field shown, before a password is
        // submitted.
        waitFor("the password field") { password.isShown && next.isClickable }

        password.setText("wrong-password")
        next.performClick()
        waitFor("the sign-in error") { dialogText() != null }
        // The refusal text is compared exactly, then the dialog is dismissed so the next
        // dialogText() call does not see it.
        assertEquals("Sign-in was refused. Check your email or username and password, or ask for a new sign-in link.", dialogText())
        (ShadowDialog.getLatestDialog() as AlertDialog).dismiss()
        // A refused sign-in leaves the user unchanged.
        assertTrue(FlipboardManager.instance.user.uid != "1001")

        password.setText("reading123")
        next.performClick()
        // Success needs both the switch to uid 1001 and RESULT_OK set on the login screen.
        waitFor("the signed-in user") { FlipboardManager.instance.user.uid == "1001" && shadowOf(login).resultCode == Activity.RESULT_OK }
        // A completed sign-in also ends the first launch.
        assertFalse(FlipboardManager.instance.isFirstLaunch)

        // Change e-mail (Settings > Account): a wrong password is refused; with the right one the stand-in holds the new e-mail.
        fun changeEmail() = Robolectric.buildActivity(GenericActivity::class.java, GenericActivity.createIntent(app, GenericActivity.TYPE_CHANGE_EMAIL)).setup().get()
        // A wrong password shows a toast and leaves the server's e-mail as it was. The right
        // password finishes the screen.
        val change = changeEmail()
        change.findViewById<EditText>(R.id.change_email_new).setText("rita@reading.example")
        change.findViewById<EditText>(R.id.change_email_password).setText("wrong-password")
        change.findViewById<View>(R.id.change_email_button).performClick()
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "The password you entered is incorrect." }
        assertEquals("rita@example.com", emailAtStandIn())
        change.findViewById<EditText>(R.id.change_email_password).setText("reading123")
        change.findViewById<View>(R.id.change_email_button).performClick()
        // Finishing marks the change as done, after which the server is asked directly.
        waitFor("the e-mail change") { change.isFinishing }
        assertEquals("rita@reading.example", emailAtStandIn())
        // A second change screen is built, so its current-address field is read after the change.
        assertEquals("rita@reading.example", changeEmail().findViewById<TextView>(R.id.change_email_current).text.toString())

        // LogOutActivity asks for confirmation; the looper is idled so the dialog exists before
        // its positive button is pressed.
        val logOut = Robolectric.buildActivity(LogOutActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(FlipboardManager.instance.user.uid != "1001")
        // Logging out starts LaunchActivity. Building that intent shows that a signed-out user is
        // sent to FirstLaunchCoverActivity.
        val restart = shadowOf(logOut).nextStartedActivity
        assertEquals(LaunchActivity::class.java.name, restart.component?.className)
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, restart).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(FirstLaunchCoverActivity::class.java.name, shadowOf(launch).nextStartedActivity?.component?.className)
    }

    @Test
    fun signUpWithEmailThenDetails() {
        val app = RuntimeEnvironment.getApplication()
        FlipboardManager.skipSavedCredentials = true
        // isLoginOnly = false lets the same screen create an account.
        val login = Robolectric.buildActivity(AccountLoginActivity::class.java,
            AccountLoginActivity.createIntent(app, isLoginOnly = false, inFirstLaunch = false, navFrom = "settings")).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The details page of the new account: its Next enables once the name, username and bio are typed.
        typeNewAccount(login, "nora@example.com", "newsreader1", "Nora New", "noranew")
        login.findViewById<EditText>(R.id.account_login_user_bio).setText("Reads the morning news")
        val detailsNext = login.findViewById<View>(R.id.account_login_details_next_button)
        // Next stays disabled until the fields are filled, so this waits for it to enable before
        // clicking.
        waitFor("the details' Next") { detailsNext.isEnabled }
        detailsNext.performClick()
        // The login screen finishing marks the sign-up as complete; the new uid is then looked up
        // on the server.
        waitFor("the finished sign-up") { login.isFinishing }
        val held = userInfoAtStandIn(FlipboardManager.instance.user.uid)
        // The server must hold name, screenname and description exactly as typed, compared in that
        // order.
        assertEquals(listOf("Nora New", "noranew", "Reads the morning news"), listOf("name", "screenname", "description").map { held.getString(it) })
    }

    @Test
    fun aUsernameCheckThatFailsLeavesTheNextCheckRunning() {
        // Opened for sign-up, so the username field is checked against the server.
        val login = openLogin(isLoginOnly = false)
        typeNewAccount(login, "nora@example.com", "newsreader1", "Nora New", "noranew")
        val root = login.window.decorView
        // The first username check must succeed while the server is up.
        waitFor("the first check") { shownTexts(root, "Available").isNotEmpty() }

        // The server cannot be reached while the next username is checked; then it is back.
        val port = LocalServerApplication.current!!.port()
        LocalServerApplication.current!!.stop()
        val username = login.findViewById<EditText>(R.id.account_login_username)
        username.setText("noranews")
        // Two seconds of looper work and real time pass while the server is down, so the check of
        // noranews runs and fails.
        val end = System.currentTimeMillis() + 2_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // The server is restarted with the stock data file on the same port and replaces current.
        LocalServerApplication.current = FlapServer.start(File("stubs/server/example-data.json"), port)
        // A new username must start a fresh check that reaches the server and shows Available; a
        // check left stuck after the failure would time out here.
        username.setText("noranew2")
        waitFor("the check after the failed one") { shownTexts(root, "Available").isNotEmpty() }
    }

    /**
     * Builds the login screen with skipSavedCredentials set, then idles the looper once. The
     * default opens it for sign-in only.
     */
    private fun openLogin(isLoginOnly: Boolean = true): AccountLoginActivity {
        FlipboardManager.skipSavedCredentials = true
        val app = RuntimeEnvironment.getApplication()
        return Robolectric.buildActivity(AccountLoginActivity::class.java,
            AccountLoginActivity.createIntent(app, isLoginOnly = isLoginOnly, inFirstLaunch = false, navFrom = "settings")).setup().get()
            .also { shadowOf(Looper.getMainLooper()).idle() }
    }

    @Test
    fun askingForASignInLinkShowsTheCheckEmailPage() {
        val login = openLogin()
        login.findViewById<View>(R.id.account_login_email_button).performClick()
        login.findViewById<EditText>(R.id.account_login_username_or_email).setText("rita@example.com")
        login.findViewById<View>(R.id.account_login_email_next_button).performClick()
        // The button text is read from resources, so the wait matches whatever the string resource
        // holds.
        val link = login.getString(R.string.login_link_button)
        waitFor("the sign-in link button") { shownTexts(login.window.decorView, link).isNotEmpty() }
        // Asking for a link instead of entering a password must lead to the check-your-email page.
        login.findViewById<View>(R.id.account_login_email_button_login_link).performClick()
        waitFor("the check-your-email page") { shownTexts(login.window.decorView, login.getString(R.string.login_link_check_email_title)).isNotEmpty() }
    }

    @Test
    fun nextButtonWithoutIconGetsNoIconAfterLoading() {
        val login = openLogin()
        login.findViewById<View>(R.id.account_login_email_button).performClick()
        login.findViewById<EditText>(R.id.account_login_username_or_email).setText("rita@example.com")
        val next = login.findViewById<View>(R.id.account_login_email_next_button)
        next.performClick()
        // Waits until loading ends, marked by the password field showing and Next being clickable
        // again.
        waitFor("the password field") { login.findViewById<View>(R.id.account_login_password).isShown && next.isClickable }
        // The Next button's icon child must still be GONE once loading ends.
        assertEquals(View.GONE, next.findViewById<View>(R.id.icon_button_icon).visibility)
    }

    @Test
    fun facebookWithoutItsSdkEndsInTheSignInError() {
        val login = openLogin()
        // Without its SDK, the Facebook sign-in must end in the generic try-again message.
        login.findViewById<View>(R.id.account_login_facebook_button).performClick()
        waitFor("the sign-in error") { dialogText() != null }
        assertEquals(login.getString(R.string.please_try_again_later), dialogText())
    }
}
