/*
 * Connects a Mastodon account end to end in Robolectric. Compose screens are driven through their
 * semantics nodes, and each next activity is built from the intent the previous step recorded. The
 * instance's sign-in pages come from a local server on 127.0.0.1. browse plays the login web view
 * over HttpURLConnection: it follows redirects and posts the sign-in form until the app's own
 * address comes back, and that address is then handed to the web view client. The second test
 * checks that the Help action on the connect screen opens a view intent for the help host.
 */
package mastodon

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.webkit.WebView
import android.widget.ListView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.flipboard.composeBridge.SocialTestSupport.click
import com.flipboard.composeBridge.SocialTestSupport.nodes
import com.flipboard.composeBridge.SocialTestSupport.server
import com.flipboard.composeBridge.SocialTestSupport.signIn
import com.flipboard.composeBridge.SocialTestSupport.textOf
import com.flipboard.composeBridge.SocialTestSupport.texts
import com.flipboard.composeBridge.SocialTestSupport.waitFor
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.core.R
import flipboard.model.ConfigService
import flipboard.model.ContentDrawerListItemBase
import flipboard.service.FlipboardManager
import flipboard.start.LocalServerApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * From the connected accounts (Settings), the user picks Mastodon, says they have an account, enters the
 * instance's host (the stand-in plays the instance; the server step is readable and an unknown host gets the
 * not-found message), signs in on the instance's page in the login web view, and ends with Mastodon among the
 * user's connected accounts, in the app and on the server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MastodonConnectTest {

    /** What the login web view does with [start]: follows redirects and signs in on the instance's page; returns the app's flipboard:// address. */
    private fun browse(start: String): String {
        // Makes up to eight requests. form holds the sign-in body to post on the next request and
        // is cleared after each redirect.
        var url = start
        var form: String? = null
        repeat(8) {
            // The instance's final redirect points at the app's own scheme, which ends the walk.
            if (url.startsWith("flipboard://")) return url
            val c = URL(url).openConnection() as HttpURLConnection
            // Redirects are not followed automatically, so each Location can be checked for the
            // app's scheme.
            c.instanceFollowRedirects = false
            form?.let { body ->
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            when (c.responseCode) {
                // A redirect moves on to its Location and drops any pending form.
                302 -> { url = c.getHeaderField("Location"); form = null }
                // A page must hold a sign-in form; the same address is then requested again as a
                // POST with the credentials. A typical walk: the start address redirects to the
                // sign-in page, that page answers 200, the POST redirects to the app's address,
                // and the next round returns it.
                200 -> { assertTrue(c.inputStream.reader().readText().contains("<form")); form = "username=rita&password=tooting123" }
                else -> fail("$url answered ${c.responseCode}")
            }
        }
        throw AssertionError("no way back to the app from $url")
    }

    @Test
    fun mastodonIsConnectedFromTheConnectedAccounts() {
        signIn()
        val app = RuntimeEnvironment.getApplication()
        val accounts = Robolectric.buildActivity(GenericFragmentActivity::class.java,
            GenericFragmentActivity.createIntent(app, "Connected accounts", 2, "settings", 1)).setup().get()
        val list = accounts.supportFragmentManager.findFragmentByTag("generic_fragment_type")!!.requireView() as ListView
        // Returns the first adapter position whose item matches, or null when none does or the
        // list has no adapter yet.
        fun row(match: (Any?) -> Boolean) = (0 until (list.adapter?.count ?: 0)).firstOrNull { match(list.adapter.getItem(it)) }
        waitFor("Mastodon in the list") { row { it is ConfigService && it.id == "mastodon" } != null }
        val position = row { it is ConfigService && it.id == "mastodon" }!!
        // The click records the next screen's intent, which the connect screen is built from.
        list.performItemClick(null, position, 0)

        val next = shadowOf(accounts).nextStartedActivity
        assertEquals(28, next.getIntExtra("generic_fragment_type", 0))
        val connectScreen = Robolectric.buildActivity(GenericFragmentActivity::class.java, next).setup()
        val connect = connectScreen.get()
        waitFor("the first question") { texts(connect).any { it.contains("Yep!") } }
        click(connect, "Yep!")
        // The local server's port is read at run time, so the host is built from it.
        val host = "127.0.0.1:" + LocalServerApplication.current!!.port()
        waitFor("the host field") { nodes(connect).any { it.config.getOrNull(SemanticsActions.SetText) != null } }
        // Sets the text of the first node that accepts text, waits until that text is shown, then
        // presses Continue.
        fun enter(text: String) {
            nodes(connect).first { it.config.getOrNull(SemanticsActions.SetText) != null }
                .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
            waitFor("the entered host") { texts(connect).any { it.contains(text) } }
            click(connect, "Continue")
        }
        // The server step is readable: once the first step has faded out, its question stands on the dark background.
        waitFor("the first step to go") { texts(connect).none { it.contains("Yep!") } }
        val question = nodes(connect).first { textOf(it) == "What is the name of your server?" }.boundsInWindow
        // Draws the whole window into a bitmap and samples the pixel two pixels from the left
        // edge, at the question's vertical center. That pixel must be the very dark purple
        // background.
        val shot = Bitmap.createBitmap(connect.window.decorView.width, connect.window.decorView.height, Bitmap.Config.ARGB_8888)
        connect.window.decorView.draw(Canvas(shot))
        assertEquals(connect.getColor(R.color.mastodon_purple_very_dark), shot.getPixel(2, question.center.y.toInt()))

        // A host where no instance answers gets the not-found message.
        enter("127.0.0.1:1")
        // Returns the semantics nodes of the latest dialog while it is showing and an empty list
        // otherwise, so the waits below keep polling.
        fun message() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { nodes(it.window!!.decorView) }.orEmpty()
        waitFor("the not-found message") { message().any { textOf(it).startsWith("No server answers at") } }
        // Kept so that the wait below can check that this same dialog has closed after OK.
        val error = ShadowDialog.getLatestDialog()
        message().first { textOf(it) == "OK" && it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        waitFor("the message to close") { !error.isShowing }
        enter(host)

        var request: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        // (Earlier plain starts are in the same record, with request code -1.)
        waitFor("the instance's sign-in") {
            // Each call takes the next recorded start; plain starts are skipped, so polling walks
            // past them to the sign-in request.
            shadowOf(connect).nextStartedActivityForResult?.takeIf { it.requestCode >= 0 }?.also { request = it } != null
        }
        assertEquals(ServiceLoginActivity::class.java.name, request!!.intent.component?.className)
        val login = Robolectric.buildActivity(ServiceLoginActivity::class.java, request!!.intent).setup().get()
        val webView = login.findViewById<WebView>(R.id.web_view)
        // The login page's first loaded address starts the walk. The app address it ends on is
        // passed to the web view client as if the page had navigated there.
        val back = browse(shadowOf(webView).lastLoadedUrl)
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, back)
        waitFor("the sign-in to end") { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        // The two activities were built separately, so the result is handed to the connect screen
        // by hand, after which the screen finishes.
        shadowOf(connect).receiveResult(request!!.intent, Activity.RESULT_OK, null)
        assertTrue(connect.isFinishing)

        // The screen name joins the account name from the sign-in form with the instance host.
        val screenName = "rita@$host"
        assertEquals(screenName, FlipboardManager.instance.user.findAccountByService("mastodon")?.getScreenName())
        // The server's copy of user 1001's services must also list the Mastodon account; if it
        // does not, the list is printed in the failure message.
        val held = server("v1/flipboard/userInfo/1001").getAsJsonArray("myServices").map { it.asJsonObject }
        assertTrue(held.toString(), held.any { it["service"].asString == "mastodon" && it["screenname"].asString == screenName })
        // The connected-accounts list updates after the change, so the test polls until a row
        // shows the screen name.
        waitFor("Mastodon among the connected accounts") {
            row { it is ContentDrawerListItemBase && it.description == screenName } != null
        }
        // The finished screen goes, as on a device: its focused text field's cursor stops asking for frames, and the
        // last frame runs here (a frame dropped at the test's end would stall Compose, kept across tests, in the next).
        connectScreen.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    @Test
    fun helpOnTheConnectScreenOpensTheHelpPagesNotTheSignUp() {
        signIn()
        val connectScreen = Robolectric.buildActivity(GenericFragmentActivity::class.java,
            GenericFragmentActivity.createIntent(RuntimeEnvironment.getApplication(), "Mastodon", 28, "settings")).setup()
        val connect = connectScreen.get()
        waitFor("the first question") { texts(connect).any { it.contains("Yep!") } }
        // Found by content description, since the Help control shows no text.
        nodes(connect).first { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Help") }
            .config[SemanticsActions.OnClick].action!!.invoke()
        val opened = shadowOf(connect).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened?.action)
        // The view intent goes to the help host, not to a sign-up page.
        assertEquals("helpdesk.example", opened?.data?.host)
        // Taken down with a frame run afterwards, as at the end of the first test.
        connectScreen.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }
}
