/*
 * Holds helpers for screen tests. The view helpers walk a view tree depth first. waitUntil and
 * waitFor poll the main looper with short sleeps so background work can answer. signInAsReader,
 * typeNewAccount and tap drive the app as a user does, and openedSection checks the next started
 * activity. shot renders a view into a PNG.
 */
package flipboard.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import app.ads2.SignInManager
import flipboard.activities.SectionActivity
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Draws [root] as the screen shows it (under @GraphicsMode(NATIVE)) and saves it as target/screens/[name].png. */
fun shot(root: View, name: String): Bitmap {
    // Both sizes are raised to at least 1 because createBitmap rejects a zero size, so a view that
    // has not been laid out still yields a 1x1 image.
    val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bmp))
    File("target/screens").mkdirs()
    File("target/screens/$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return bmp
}

/** What the screen tests share: finding views and texts on a screen, and waiting for the app. */
abstract class ScreenTest {
    /**
     * Returns the view followed by all its descendants in depth-first pre-order; a leaf gives a
     * one-element list.
     */
    protected fun all(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

    /** The shown text views whose text [match]es. */
    protected fun shownTexts(root: View, match: (String) -> Boolean) =
        all(root).filterIsInstance<TextView>().filter { it !is EditText && it.isShown && it.width > 0 && match(it.text.toString()) }

    /**
     * Matches the whole text exactly, case included.
     */
    protected fun shownTexts(root: View, text: String) = shownTexts(root) { it == text }

    /** The screen whose texts a timed-out wait prints. */
    protected var screen: View? = null

    /**
     * Yields null when no screen was set, and the timeout message then prints null.
     */
    private fun shownNow() = screen?.let { all(it).filterIsInstance<TextView>().filter { t -> t.isShown }.map { t -> t.text.toString() } }

    /**
     * Unlike waitFor, this fails the test once 10 s pass, and it uses idleFor so that main-looper
     * tasks due within the next 50 ms also run on each try.
     */
    protected fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what; shown: ${shownNow()}", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** Idles the main looper until [what] holds, running [step] between tries; false after 10 s. */
    protected fun waitFor(step: () -> Unit = {}, what: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            // The looper is idled before each check, so work posted just before the call counts on
            // the first try.
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return true
            step()
            Thread.sleep(50)
        }
        return false
    }

    /** Signs in as the stand-in's user "rita", as the sign-in screen does. */
    protected fun signInAsReader() {
        var signedIn = false
        // The error callback throws, so a failed sign-in fails the test instead of timing out.
        SignInManager.login("rita", "reading123", null, false, object : SignInManager.SignInListener {
            override fun onSignInError(errorMessage: String?, authFailedUserCredential: SignInManager.UserCredential?) = throw AssertionError(errorMessage)
            override fun onSignedIn(signInMethod: SignInManager.SignInMethod, isExistingUser: Boolean, userCredential: SignInManager.UserCredential?) { signedIn = true }
        })
        waitUntil("the sign-in") { signedIn }
    }

    /** The screen that [from] started next: the section screen of [sectionId]. */
    protected fun openedSection(from: Activity, sectionId: String): Intent {
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity removes the intent it returns from the shadow's queue, so each call
        // yields the next one started.
        val next = shadowOf(from).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, next.component?.className)
        assertEquals(sectionId, next.getStringExtra("extra_section_id"))
        return next
    }

    /** Types a new account into the sign-in screen's e-mail pages: the address, the password, then the name and username. */
    protected fun typeNewAccount(login: Activity, email: String, password: String, name: String, username: String) {
        login.findViewById<View>(R.id.account_login_email_button).performClick()
        login.findViewById<EditText>(R.id.account_login_username_or_email).setText(email)
        val next = login.findViewById<View>(R.id.account_login_email_next_button)
        next.performClick()
        val passwordField = login.findViewById<EditText>(R.id.account_login_password)
        // The second press waits until the password field shows and the button accepts clicks
        // again.
        waitUntil("the password field") { passwordField.isShown && next.isClickable }
        passwordField.setText(password)
        next.performClick()
        val nameField = login.findViewById<EditText>(R.id.account_login_full_name)
        waitUntil("the account details") { nameField.isShown }
        nameField.setText(name)
        login.findViewById<EditText>(R.id.account_login_username).setText(username)
    }

    /** A finger's tap on the middle of [view], sent to its window as the touch screen sends it. */
    protected fun tap(view: View) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Both events carry down time 0 and the view's centre in window coordinates.
            // Dispatching from the root view sends them through the same hit testing that a real
            // touch goes through.
            view.rootView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns the first match in depth-first order, or null. Unlike shownTexts, it does not skip
     * EditText or zero-width views.
     */
    protected fun textView(root: View, text: String): TextView? =
        all(root).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text && it.isShown }

    /** The preference titled [title] on a settings screen, in any of its categories. */
    protected fun PreferenceGroup.byTitle(title: String): Preference? = (0 until preferenceCount).map { getPreference(it) }
        .firstNotNullOfOrNull { if (it.title == title) it else (it as? PreferenceGroup)?.byTitle(title) }
}
