/*
 * Robolectric tests that open the technology section, poll until an article's title is shown,
 * click that title's nearest clickable ancestor and inspect the intent the click starts. On the
 * default path the test builds DetailActivity from that intent, then checks the URL its web view
 * loaded and the colour of the reader button's bar. On the custom tab path the application is
 * WithBrowser, so the package manager reports a browser that has a Custom Tabs service. The user
 * signs in and picks the browser-tab mode in Settings before the tap. The test then checks the
 * Custom Tabs extras and sends a like click through the intent's PendingIntent until the server
 * counts it.
 */
package flipboard.activities

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSessionToken
import androidx.preference.PreferenceFragmentCompat
import app.settings.ItemDisplayModeSettingsFragment
import com.flipboard.composeBridge.SocialTestSupport
import flipboard.core.R
import flipboard.gui.FLStaticTextView
import flipboard.gui.FLWebView
import flipboard.gui.section.SectionLauncher
import flipboard.preference.FLPreferenceActivity
import flipboard.start.LocalServerApplication
import flipboard.start.ScreenTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * Tapping an item of a section opens its article: the detail screen's web view loads the item's URL, or, with
 * the custom tab chosen in Settings > Item display, the browser's custom tab with the core actions, whose like
 * reaches the server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DetailReadingTest : ScreenTest() {
    /** A device whose browser offers Custom Tabs, there when the app starts. */
    class WithBrowser : LocalServerApplication() {
        /**
         * Registration happens before super.onCreate, so the application's own start-up already
         * sees the browser's activity and service.
         */
        override fun onCreate() {
            val browser = "org.example.browser"
            val pages = ComponentName(browser, "$browser.Pages")
            val tabs = ComponentName(browser, "$browser.Tabs")
            // The activity's filter makes the browser resolvable as a viewer of http links, and
            // the service's filter makes it a Custom Tabs provider.
            shadowOf(packageManager).apply {
                addActivityIfNotPresent(pages)
                addIntentFilterForActivity(pages, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("http") })
                addServiceIfNotPresent(tabs)
                addIntentFilterForService(tabs, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))
            }
            // Any bindService for the connection intent aimed at the browser package gets the
            // binder of a fresh BrowserTabs. The app's session connection therefore succeeds
            // without a running service.
            shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(browser), tabs, BrowserTabs().onBind(null))
            super.onCreate()
        }
    }

    /** The browser's Custom Tabs service (a stand-in): takes the session and its toolbar updates. */
    class BrowserTabs : CustomTabsService() {
        /**
         * Session creation, warm-up, prefetch hints and toolbar updates are all accepted. Post
         * messages, relationship checks and file transfers are refused.
         */
        override fun warmup(flags: Long) = true
        override fun newSession(sessionToken: CustomTabsSessionToken) = true
        override fun mayLaunchUrl(sessionToken: CustomTabsSessionToken, url: Uri?, extras: Bundle?, otherLikelyBundles: List<Bundle>?) = true
        override fun extraCommand(commandName: String, args: Bundle?): Bundle? = null
        override fun updateVisuals(sessionToken: CustomTabsSessionToken, bundle: Bundle?) = true
        override fun requestPostMessageChannel(sessionToken: CustomTabsSessionToken, postMessageOrigin: Uri) = false
        override fun postMessage(sessionToken: CustomTabsSessionToken, message: String, extras: Bundle?) = RESULT_FAILURE_DISALLOWED
        override fun validateRelationship(sessionToken: CustomTabsSessionToken, relation: Int, origin: Uri, extras: Bundle?) = false
        override fun receiveFile(sessionToken: CustomTabsSessionToken, uri: Uri, purpose: Int, extras: Bundle?) = false
    }

    /**
     * Depth-first search that returns the first shown TextView or FLStaticTextView whose text
     * equals the given text exactly, or null. FLStaticTextView is matched in its own branch. Views
     * of any other type end the search on that path.
     */
    private fun find(view: View, text: String): View? = when (view) {
        is TextView -> view.takeIf { it.text?.toString() == text && it.isShown }
        is FLStaticTextView -> view.takeIf { it.text?.toString() == text && it.isShown }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun tappingAnItemOpensItsArticle() {
        // If the tap started nothing, the intent is null and this assertion fails on a null class
        // name.
        val detailIntent = tapTheArticle()
        assertEquals(DetailActivity::class.java.name, detailIntent?.component?.className)
        val detail = Robolectric.buildActivity(DetailActivity::class.java, detailIntent).setup().get()
        // Running the main looper's pending work lets the detail screen hand its URL to the web
        // view before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val web = detail.findViewById<FLWebView>(R.id.detail_content_container_web)
        // The shadow web view records the last URL passed to it, which must be the tapped item's
        // link.
        assertEquals("https://news.example/tech/small-phones", shadowOf(web).lastLoadedUrl)
        // The reader button shows, its light tint on the dark bar that the code tints it for.
        val reader = detail.findViewById<View>(R.id.detail_action_reader_mode)
        assertTrue(reader.isShown)
        // The reader button's parent must have a ColorDrawable background; any other drawable
        // makes this cast throw.
        assertEquals(detail.getColor(R.color.true_black), ((reader.parent as View).background as ColorDrawable).color)
    }

    @Test
    @Config(application = WithBrowser::class)
    fun theChosenCustomTabOpensTheArticleWithTheCoreActions() {
        // The like is checked at the server, so the session must belong to a signed-in user.
        SocialTestSupport.signIn()
        val settings = Robolectric.buildActivity(FLPreferenceActivity::class.java).setup().get()
        // screen() reads the container's current fragment on every call, because clicking Item
        // display replaces the fragment. A fragment captured once would stay the old screen.
        fun screen() = settings.supportFragmentManager.findFragmentById(R.id.fragment_container) as PreferenceFragmentCompat
        // The summary proves the default mode is still set before it is changed.
        val itemDisplay = screen().preferenceScreen.byTitle("Item display")!!
        assertEquals("In the app's article view", itemDisplay.summary)
        itemDisplay.performClick()
        // The fragment swap is not immediate, so the test polls until the container holds the item
        // display choice.
        waitUntil("the item display choice") { screen() is ItemDisplayModeSettingsFragment }
        screen().preferenceScreen.byTitle("In a browser tab")!!.performClick()

        // Unlike the first test, the tap must start something, so the null intent is rejected
        // here.
        val tab = tapTheArticle()!!
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("https://news.example/tech/small-phones", tab.dataString)
        // A session binder in the extras means the intent was built from a connected Custom Tabs
        // session.
        assertNotNull(tab.extras!!.getBinder(CustomTabsIntent.EXTRA_SESSION))
        // The remote-view ids list the views whose clicks the browser reports back, and the core
        // like action must be one of them.
        assertTrue(tab.getIntArrayExtra(CustomTabsIntent.EXTRA_REMOTEVIEWS_VIEW_IDS)!!.contains(R.id.custom_tabs_core_actions_like_action))

        // The browser sends the tap on the tab's like button back to the app.
        @Suppress("DEPRECATION")
        val clicks = tab.getParcelableExtra<PendingIntent>(CustomTabsIntent.EXTRA_REMOTEVIEWS_PENDINGINTENT)!!
        // The fill-in intent carries the clicked view's id, as a browser would. PendingIntent.send
        // merges it into the app's own intent.
        clicks.send(RuntimeEnvironment.getApplication(), 0, Intent().putExtra(CustomTabsIntent.EXTRA_REMOTEVIEWS_CLICKED_ID, R.id.custom_tabs_core_actions_like_action))
        waitUntil("the like at the server") {
            // Counts at the server: the first entry of the item's social activity must report
            // exactly one like.
            SocialTestSupport.server("v1/social/activity?oid=item-tech-2").getAsJsonArray("items")[0].asJsonObject["likeCount"].asInt == 1
        }
    }

    /** Taps the article "Why small phones are coming back" in the technology section; the intent that the tap starts. */
    private fun tapTheArticle(): Intent? {
        val app = RuntimeEnvironment.getApplication()
        val intent = SectionLauncher.fromSectionId("flipboard/topic%2Ftechnology").buildIntent(app, "test")
        val section = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        val title = "Why small phones are coming back"
        var titleView: View? = null
        // Gives up after 10 s of wall time. The assertion after the loop then fails if the title
        // never appeared.
        val deadline = System.currentTimeMillis() + 10_000
        while (titleView == null && System.currentTimeMillis() < deadline) {
            // (The clock moves: after a sign-in's wait, frames come only as it does.)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            titleView = find(section.window.decorView, title)
            // The real sleep lets background work, such as the section fetch, progress between
            // passes.
            Thread.sleep(50)
        }
        assertNotNull("item title on screen", titleView)
        var clickable: View = titleView!!
        // Climbs from the title to the first ancestor that has a click listener. If none has one,
        // the climb stops at the topmost View and that view is clicked.
        while (!clickable.hasOnClickListeners() && clickable.parent is View) clickable = clickable.parent as View
        clickable.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Consumes the started intent, or returns null when the click started no activity.
        return shadowOf(section).nextStartedActivity
    }
}
