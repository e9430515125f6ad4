/*
 * Exercises the internal tools of a debuggable build under Robolectric. The first test signs in
 * and opens Settings > Tools. It then checks that the request log lists the login request and
 * shows each URL in its row. Next it adds a custom content-server base URL through two picker
 * dialogs and checks that the setting, the summary and a restart prompt follow. Finally it checks
 * that the layout-template list renders rows. The other two tests tap a template and check that
 * its JSON's name is shown, also after the screen turns to landscape.
 */
package app.settings

import android.app.Activity
import android.content.DialogInterface
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceFragmentCompat
import app.ads2.SignInManager
import flipboard.activities.DebugLayoutActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.core.R
import flipboard.gui.FLStaticTextView
import flipboard.gui.section.SectionPageTemplates
import flipboard.model.RequestLogEntry
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlapBaseUrlSettings
import flipboard.service.FlipboardManager
import flipboard.start.LocalServerApplication
import flipboard.start.ScreenTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * In an internal build, Settings > Tools lists the requests that the app made (the request log) and sets the
 * content server's base URL to a custom one, which the app keeps and asks to restart for; the layout templates show.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", application = InternalToolsTest.InternalBuild::class)
class InternalToolsTest : ScreenTest() {
    /** The app as an internal (debuggable) build runs it. */
    class InternalBuild : LocalServerApplication() {
        /**
         * The debuggable flag is set before super.onCreate, so anything the app reads from
         * applicationInfo during startup already sees an internal build.
         */
        override fun onCreate() {
            applicationInfo.flags = applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
            super.onCreate()
        }
    }

    /**
     * Waits for the most recent dialog to be a showing AlertDialog. This can still be an earlier
     * one, so later steps also wait for a dialog's identity to change.
     */
    private fun dialog(): AlertDialog {
        waitUntil("a dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Clicks the first row whose adapter item's text equals text, passing a freshly built row view
     * with position and id both set to that index. A missing text throws NoSuchElementException.
     */
    private fun AlertDialog.pick(text: String) {
        val index = (0 until listView.adapter.count).first { listView.adapter.getItem(it).toString() == text }
        listView.performItemClick(listView.adapter.getView(index, null, listView), index, index.toLong())
    }

    @Test
    fun theToolsSetACustomContentServer() {
        // The custom server: the stand-in under another name (later tests' apps find it on the same port).
        val custom = "http://localhost:" + LocalServerApplication.current!!.port()
        // The settings screen is had by a user with a synced state: here, one who signed in.
        var signedIn = false
        // A sign-in error fails the test at once by throwing from the listener.
        SignInManager.login("rita", "reading123", null, false, object : SignInManager.SignInListener {
            override fun onSignInError(errorMessage: String?, authFailedUserCredential: SignInManager.UserCredential?) = throw AssertionError(errorMessage)
            override fun onSignedIn(signInMethod: SignInManager.SignInMethod, isExistingUser: Boolean, userCredential: SignInManager.UserCredential?) { signedIn = true }
        })
        // Requires both the callback and a loaded user state, which the settings screen needs.
        waitUntil("the user's state") { signedIn && FlipboardManager.instance.user.userState != null }
        val settings = Robolectric.buildActivity(FLPreferenceActivity::class.java).setup().get()
        // Looks the fragment up afresh on each call, because tapping a preference puts a new
        // fragment into the container.
        fun screen() = settings.supportFragmentManager.findFragmentById(R.id.fragment_container) as PreferenceFragmentCompat
        screen().preferenceScreen.byTitle("Tools")!!.performClick()
        waitUntil("the tools") { screen() is InternalToolsFragment }
        screen().preferenceScreen.byTitle("Request Logs")!!.performClick()
        // The request log opens as a GenericFragmentActivity built from the intent that settings
        // started. Its fragment's root view is the ListView.
        val logs = Robolectric.buildActivity(GenericFragmentActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val list = logs.supportFragmentManager.findFragmentByTag("generic_fragment_type")!!.requireView() as ListView
        val urls = (0 until list.adapter.count).map { (list.adapter.getItem(it) as RequestLogEntry).url }
        // The failure message lists every logged URL, so a missing login request can be checked
        // against them.
        assertTrue("logged: $urls", urls.any { it.startsWith(FlapBaseUrlSettings.baseUrl + "/v1/flipboard/login") })
        val row = list.adapter.getView(0, null, list).findViewById<FLStaticTextView>(R.id.settings_click_row_text)
        assertEquals(urls[0], row.text.toString())

        // The log opened in its own activity, so the container still holds the tools screen with
        // this preference.
        val flapPref = screen().preferenceScreen.byTitle("Flap base URL")!!
        flapPref.performClick()

        dialog().pick("(Add custom URL…)")
        val entry = dialog()
        entry.findViewById<EditText>(R.id.dialog_edit_text_input)!!.setText(custom)
        entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waiting for the latest dialog to be something other than the entry dialog keeps dialog()
        // from returning that entry dialog again.
        waitUntil("the picker again") { ShadowDialog.getLatestDialog() !== entry }
        val picker = dialog()
        // The URL just entered is now one of the picker's choices.
        picker.pick(custom)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The base URL is waited for rather than asserted, since the picker's choice may apply
        // after the click returns.
        waitUntil("the custom base URL") { FlapBaseUrlSettings.baseUrl == custom }
        assertEquals(custom, flapPref.summary)
        // A further dialog, distinct from the picker, must appear and be showing: the restart
        // prompt.
        waitUntil("the restart prompt") { ShadowDialog.getLatestDialog() !== picker && dialog().isShowing }

        // Row 0 of the template list must show a "Name: " line as its first text.
        val templates = Robolectric.buildActivity(DebugLayoutActivity::class.java).setup().get().findViewById<ListView>(R.id.settings_listview)
        val first = all(templates.adapter.getView(0, null, templates)).filterIsInstance<FLStaticTextView>()
        assertTrue(first.first().text.toString().startsWith("Name: "))
    }

    /** The name in the template JSON that [activity] shows, if it shows one. */
    private fun shownTemplateName(activity: Activity) = all(activity.window.decorView).filterIsInstance<FLStaticTextView>()
        .firstNotNullOfOrNull { runCatching { JSONObject(it.text.toString()).getString("name") }.getOrNull() }

    @Test
    fun aLayoutTemplateOpensAsJson() {
        val screen = Robolectric.buildActivity(DebugLayoutActivity::class.java).setup().get()
        val templates = screen.findViewById<ListView>(R.id.settings_listview)
        // Taps row 1 with position and id both 1.
        templates.performItemClick(templates.adapter.getView(1, null, templates), 1, 1)
        shadowOf(Looper.getMainLooper()).idle()
        // Row 1 must open the JSON of templates[1], so list rows follow the order of
        // SectionPageTemplates.templates.
        assertEquals(SectionPageTemplates.templates[1].name, shownTemplateName(screen))
    }

    @Test
    fun aTemplatesJsonStaysOpenWhenTheScreenTurns() {
        val screen = Robolectric.buildActivity(DebugLayoutActivity::class.java).setup()
        val templates = screen.get().findViewById<ListView>(R.id.settings_listview)
        templates.performItemClick(templates.adapter.getView(1, null, templates), 1, 1)
        shadowOf(Looper.getMainLooper()).idle()
        // "+land" adds landscape to the current qualifiers. screen.get() below reads whatever
        // activity the controller holds after the change, so the check also covers a recreated
        // activity.
        RuntimeEnvironment.setQualifiers("+land")
        screen.configurationChange()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SectionPageTemplates.templates[1].name, shownTemplateName(screen.get()))
    }
}
