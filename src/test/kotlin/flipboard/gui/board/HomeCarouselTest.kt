/*
 * Starts HomeCarouselActivity and related board screens under Robolectric against the local server
 * and checks what they show and send. Most tests mark the first launch done, sign in with
 * SignInManager, and seed or read server state with plain HTTP calls. They then build the home
 * from LaunchActivity's section intent and drive its pager, bottom navigation and dialogs. Waits
 * either advance the main looper or poll, until the screen or the server reaches the expected
 * state. The last two tests drive TopicPickerCloud directly, with no activity.
 */
package flipboard.gui.board

import ads.reporting.FavoritesReorderItemView
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import app.ads2.SignInManager
import app.ads2.UserCommentSeenStore
import app.notifications.NotificationsManager
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.gui.FLStaticTextView
import flipboard.gui.TopicTagView
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.start.LocalServerApplication
import flipboard.start.ScreenTest
import flipboard.toolbox.usage.UsageEvent
import org.json.JSONObject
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
import java.net.URL
import java.time.Duration

/** The phone home lays out the items of the home feed on its For You page and the content of its other tabs, and its bottom navigation switches between its five tabs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeCarouselTest : ScreenTest() {
    @Test
    fun theForYouPageShowsTheHomeFeed() {
        // Without this, a home started before the first launch is done can hand over to the
        // first-launch screens, as the TV test at the end checks.
        FlipboardManager.instance.markFirstLaunchDone()
        var signedIn = false
        // Logs in and sets a flag from the success callback; an error callback throws an
        // AssertionError carrying the server's message instead of leaving the wait to time out
        // silently.
        SignInManager.login("rita", "reading123", null, false, object : SignInManager.SignInListener {
            override fun onSignInError(errorMessage: String?, authFailedUserCredential: SignInManager.UserCredential?) = throw AssertionError(errorMessage)
            override fun onSignedIn(signInMethod: SignInManager.SignInMethod, isExistingUser: Boolean, userCredential: SignInManager.UserCredential?) { signedIn = true }
        })
        waitUntil("the sign-in") { signedIn }
        // The titles of the items that the stand-in holds for rita's home feed, newest first.
        val feed = JSONObject(URL(LocalServerApplication.current!!.baseUrl() +
            "/v1/users/updateFeed/1001?sections=auth%2Fflipboard%2Fcoverstories&nostream=true").readText()).getJSONArray("stream")
        // Keeps only real items: entries flagged EOS, metadata entries and entries without a title
        // are dropped. For example, a stream of a metadata entry, two titled items and an EOS
        // marker yields just the two titles, and titles[0] is the newest.
        val titles = (0 until feed.length()).map { feed.getJSONObject(it) }.filter { !it.optBoolean("EOS") && it.optString("type") != "metadata" && it.has("title") }.map { it.getString("title") }
        assertFalse("the stand-in's home feed is empty", titles.isEmpty())

        val intent = LaunchActivity.createSectionIntent(RuntimeEnvironment.getApplication(), "startup")
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, intent).setup().get()
        screen = home.window.decorView
        val pager = home.findViewById<ViewGroup>(R.id.home_carousel_viewpager)
        // Finds the pager child tagged with the cover-stories section page; if it is not attached
        // yet the result is empty, so the wait below keeps going.
        fun forYouTexts(): List<String> {
            val page = (0 until pager.childCount).map { pager.getChildAt(it) }
                .firstOrNull { (it.tag as? CarouselPage.SectionCarouselPage)?.section?.isCoverStories == true } ?: return emptyList()
            // Only views that are shown and have a width count, so laid-out text is returned and
            // views not yet measured are left out; FLStaticTextView is read as well as TextView.
            return all(page).filter { it.isShown && it.width > 0 }.mapNotNull { (it as? TextView)?.text ?: (it as? FLStaticTextView)?.text }.map { it.toString() }
        }
        // The first lambda advances the main looper by 50 ms on each poll, so posted layout and
        // feed work can run; the Boolean result is asserted with diagnostics instead of failing
        // inside the wait.
        val shown = waitFor({ shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }) { titles[0] in forYouTexts() }
        val forYou = FlipboardManager.instance.user.coverStories
        assertTrue("For You shows ${forYouTexts()}, not the feed's first item \"${titles[0]}\" (${forYou.items.size} items loaded)", shown)
        assertFalse(forYouTexts().contains(home.getString(R.string.toc_no_items_error_msg)))

        // The other tabs lay out their content: the user's magazine, the stand-in's topics, the user's name.
        val tabs = home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav)
        // Tab indexes match the bottom navigation order: 1 is the contents page, 2 search and 4
        // the profile; tab 3, notifications, is not checked here.
        for ((tab, text) in listOf(1 to "Tech Picks", 2 to "Cooking", 4 to "Rita Reader")) {
            tabs.getChildAt(tab).performClick()
            waitUntil("\"$text\" on tab $tab") { shownTexts(screen!!, text).isNotEmpty() }
        }
    }

    @Test
    fun theBottomNavigationSwitchesTabs() {
        FlipboardManager.instance.markFirstLaunchDone()
        val intent = LaunchActivity.createSectionIntent(RuntimeEnvironment.getApplication(), "startup")
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, intent).setup().get()
        // Runs the startup work posted to the main looper before checking that the home did not
        // finish itself.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(home.isFinishing)

        val flipper = home.findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper)
        val tabs = home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav)
        assertEquals(5, tabs.childCount)
        assertEquals(0, flipper.displayedChild)
        val pages = listOf("bottom_nav_page_toc", "bottom_nav_page_search", "bottom_nav_page_notifications", "bottom_nav_page_profile")
        // Clicking tab index + 1 must show flipper child index + 1, and currentPageId must equal
        // the page name at index in pages, so the tab order, the flipper order and the page ids
        // all agree.
        for ((index, page) in pages.withIndex()) {
            tabs.getChildAt(index + 1).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(index + 1, flipper.displayedChild)
            assertEquals(page, home.currentPageId)
        }
        tabs.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, flipper.displayedChild)
    }

    /**
     * Same login as in the first test, taking the account to log in as.
     */
    private fun signIn(username: String, password: String) {
        var signedIn = false
        SignInManager.login(username, password, null, false, object : SignInManager.SignInListener {
            override fun onSignInError(errorMessage: String?, authFailedUserCredential: SignInManager.UserCredential?) = throw AssertionError(errorMessage)
            override fun onSignedIn(signInMethod: SignInManager.SignInMethod, isExistingUser: Boolean, userCredential: SignInManager.UserCredential?) { signedIn = true }
        })
        waitUntil("the sign-in") { signedIn }
    }

    /** The stand-in's unread count of the user. */
    private fun unreadAtTheServer(uid: String) =
        JSONObject(URL(LocalServerApplication.current!!.baseUrl() + "/v1/social/unreadCount/$uid").readText()).getJSONObject("unreadcounts").getInt("flipboard")

    @Test
    fun theNotificationsTabShowsTheUnreadCountUntilOpened() {
        FlipboardManager.instance.markFirstLaunchDone()
        // Three unread at the stand-in: the data file's flip, Carl's follow and his reply to Rita's comment.
        val base = LocalServerApplication.current!!.baseUrl()
        // Account 1002 follows 1001; 1001 then comments on item-tech-1 and 1002 replies to that
        // comment through parentCommentId, adding to 1001's unread count.
        URL("$base/v1/social/follow/1002?serviceUserid=1001").readText()
        val comment = JSONObject(URL("$base/v1/social/reply/1001?oid=item-tech-1&text=Five+minutes!").readText()).getString("id")
        URL("$base/v1/social/reply/1002?oid=item-tech-1&text=Agreed&parentCommentId=$comment").readText()
        assertEquals(3, unreadAtTheServer("1001"))
        signIn("rita", "reading123")
        // From the launcher, the home opens once the app holds the count.
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        waitUntil("the unread count") { NotificationsManager.instance.unreadTotal == 3 }
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, shadowOf(launch).nextStartedActivity).setup().get()
        screen = home.window.decorView
        // Child 3 of the bottom navigation is the notifications tab, matching
        // bottom_nav_page_notifications at index 3 in the tab-switching test.
        val notificationsTab = home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav).getChildAt(3)
        val dot = notificationsTab.findViewById<View>(R.id.bottom_nav_view_dot)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("the unread dot", dot.isShown)
        notificationsTab.performClick()
        // Opening the tab must both hide the dot and bring the server's count for 1001 to 0.
        waitUntil("the dot gone once the tab is open") { !dot.isShown && unreadAtTheServer("1001") == 0 }
    }

    /** The start-up prompts: the group-magazines tip with nothing to show at the server counts as seen, so the next start comes to the local-news prompt. */
    @Test
    fun aStartWithNoTipToShowGoesOnToTheLocalNewsPrompt() {
        FlipboardManager.instance.markFirstLaunchDone()
        val app = RuntimeEnvironment.getApplication()
        // The notification permission is granted before any start, so it is already held when the
        // start-up prompts are chosen.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        val server = LocalServerApplication.current!!
        val data = server.javaClass.getDeclaredField("data").apply { isAccessible = true }.get(server)
        (data.javaClass.getDeclaredField("userComms").apply { isAccessible = true }.get(data) as MutableList<*>).clear()
        // Each call builds and sets up a new home, as one app start.
        fun start() = Robolectric.buildActivity(HomeCarouselActivity::class.java, LaunchActivity.createSectionIntent(app, "startup")).setup()
        // The first start shows the privacy policy notice; the next asks for the tip.
        val first = start()
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        // The first home is torn down before the next start, so one home is live at a time.
        first.pause().stop().destroy()
        val second = start()
        // The second start must record launch_group_magazines as seen even though it had nothing
        // to show.
        assertTrue(waitFor { UserCommentSeenStore.hasSeen("launch_group_magazines") })
        second.pause().stop().destroy()
        start()
        val prompt = app.getString(R.string.location_prompt_soft_title)
        // On the third start the latest dialog must be showing and must contain the local-news
        // prompt's title.
        waitUntil("the local-news prompt") { ShadowDialog.getLatestDialog()?.let { it.isShowing && shownTexts(it.window!!.decorView, prompt).isNotEmpty() } == true }
    }

    /** Edit home: a favorite whose removal the reader cancels on the confirmation stays on home. */
    @Test
    fun aFavoriteWhoseRemovalIsCancelledStaysOnHome() {
        FlipboardManager.instance.markFirstLaunchDone()
        val favorites = LocalServerApplication.current!!.baseUrl() + "/v1/userstate/"
        // Adds Cooking to the user's carousel favorites at the server before sign-in, so the
        // edit-home sheet lists it.
        URL(favorites + "addCarouselFavorites/1001?sectionId=flipboard%2Ftopic%252Fcooking").readText()
        signIn("rita", "reading123")
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, LaunchActivity.createSectionIntent(RuntimeEnvironment.getApplication(), "startup")).setup().get()
        // Edit home opens as a dialog; its window becomes the screen searched for Cooking.
        home.findViewById<View>(R.id.home_carousel_header_edit_home).performClick()
        screen = ShadowDialog.getLatestDialog().window!!.decorView
        waitUntil("Cooking in the sheet") { shownTexts(screen!!, "Cooking").isNotEmpty() }
        (shownTexts(screen!!, "Cooking").single().parent as FavoritesReorderItemView).removeButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Forty rounds, each advancing the main looper 50 ms and sleeping 50 ms, give about 2
        // seconds of looper time and of real time for any removal still underway to show up before
        // the checks.
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
        assertTrue(shownTexts(screen!!, "Cooking").isNotEmpty())
        // The server's favorites must still contain cooking, so the cancel sent no removal.
        assertTrue(URL(favorites + "getCarouselFavorites/1001").readText().contains("cooking"))
    }

    /** Personalizing For You before its recommendations have come: a topic picked in search is kept once the search is left. */
    @Test
    fun aTopicPickedInForYouSearchBeforeTheRecommendationsIsKeptOnLeavingTheSearch() {
        FlipboardManager.instance.markFirstLaunchDone()
        signIn("rita", "reading123")
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, LaunchActivity.createSectionIntent(RuntimeEnvironment.getApplication(), "startup")).setup().get()
        // As the For You cover's personalize button does.
        BoardCustomizePresenter.show(home, FlipboardManager.instance.user.coverStories, UsageEvent.MethodEventData.cover, "home_carousel")
        screen = ShadowDialog.getLatestDialog().window!!.decorView
        val search = screen!!.findViewById<EditText>(R.id.topic_customize_search_bar)
        // The search bar is focused before text goes in, as a reader tapping it would.
        search.requestFocus()
        search.setText("trav")
        // Search results are TopicTagViews tagged with their TopicInfo, so Travel is found by the
        // tag's title rather than by displayed text.
        waitUntil("Travel offered") { all(screen!!).filterIsInstance<TopicTagView>().any { it.isShown && (it.tag as? TopicInfo)?.title == "Travel" } }
        all(screen!!).filterIsInstance<TopicTagView>().first { it.isShown && (it.tag as? TopicInfo)?.title == "Travel" }.performClick()
        // The back button leaves the search while the recommendations still have not come.
        screen!!.findViewById<View>(R.id.topic_customize_nav_back_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Done stays enabled after leaving the search, so the topic picked there was kept.
        assertTrue(screen!!.findViewById<View>(R.id.topic_customize_done).isEnabled)
    }

    /** The board creator, the carousel's last page: its search box for a passion takes input (config.json allows topics here) and offers the stand-in's topics that match. */
    @Test
    fun thePassionSearchBoxTakesInput() {
        FlipboardManager.instance.markFirstLaunchDone()
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, LaunchActivity.createSectionIntent(RuntimeEnvironment.getApplication(), "startup")).setup().get()
        screen = home.window.decorView
        val pager = home.findViewById<ViewPager>(R.id.home_carousel_viewpager)
        // The passion search box depends on the server's config, so this waits until it has
        // allowed topics for the locale.
        waitUntil("the server's config.json") { FlipboardManager.instance.isTopicLocaleAllowed }
        // Jumps straight to the pager's last page, the board creator, with no smooth scroll.
        pager.setCurrentItem(pager.adapter!!.count - 1, false)
        // The box is found by its hint, which shows the string in upper case.
        val hint = home.getString(R.string.find_your_passion_title).uppercase()
        waitUntil("the passion search box") { all(pager).any { it is EditText && it.hint?.toString() == hint && it.isShown } }
        val box = all(pager).filterIsInstance<EditText>().single { it.hint?.toString() == hint }
        assertTrue(box.isEnabled)
        // The reader types once the suggested boards have come.
        waitUntil("the suggested boards") { shownTexts(pager, "Cooking").isNotEmpty() }
        box.setText("trav")
        // Typing trav must bring Travel and also remove Cooking, so the results are filtered
        // rather than added to.
        waitUntil("Travel offered, and only it") { shownTexts(pager, "Travel").isNotEmpty() && shownTexts(pager, "Cooking").isEmpty() }
    }

    /** On a TV, a home opened before the first launch is done hands over to the first-launch screens, as on a phone. */
    @Test
    fun aFirstLaunchOnATvOpensTheFirstLaunchScreens() {
        // Sets the private isTvDevice flag by reflection; the first launch is left undone, and the
        // assert checks both conditions.
        FlipboardManager::class.java.getDeclaredField("isTvDevice").apply { isAccessible = true }.setBoolean(FlipboardManager.instance, true)
        assertTrue(FlipboardManager.instance.isTvDevice && FlipboardManager.instance.isFirstLaunch)
        // Only create() is run, since the home finishes itself during creation and hands over
        // before any later lifecycle step.
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, LaunchActivity.createSectionIntent(RuntimeEnvironment.getApplication(), "startup")).create().get()
        assertTrue(home.isFinishing)
        assertEquals(FirstLaunchCoverActivity::class.java.name, shadowOf(home).nextStartedActivity?.component?.className)
    }

    /** A board's topic list: a topic picked from a search shows there, with the board's own, once the search is left. */
    @Test
    fun aTopicPickedInSearchShowsInTheListOnceTheSearchIsLeft() {
        // Built without an activity and set up by hand, so the list logic runs without any home
        // screen.
        val cloud = TopicPickerCloud(RuntimeEnvironment.getApplication(), null)
        cloud.configure(1000, 1000, R.layout.board_related_topic_row, R.layout.board_related_topic_view, R.string.selected_title, R.string.search_magazines_tab, false)
        // Cooking is the board's own topic, and there are no suggested topics.
        cloud.setTopics(listOf(TopicInfo("flipboard/topic%2Fcooking", "Cooking", "flipboard", "topic")), emptyList())
        val travel = TopicInfo("flipboard/topic%2Ftravel", "Travel", "flipboard", "topic")
        cloud.setSearchResults(listOf(travel), "Topics", "Magazines")
        // Picking Travel in the search results marks it selected before the search is left.
        cloud.topicPickerList!!.toggleTopicSelection(travel)
        cloud.exitSearch()
        val shown = cloud.topicPickerList!!.visibleRows.filterIsInstance<TopicPickerList.TopicRow>().flatMap { it.topics }.map { it.title }
        // The picked topic comes first and the board's own topic after it.
        assertEquals(listOf("Travel", "Cooking"), shown)
    }

    /** A board's topic search: a result with a blank title is left out and the others show. */
    @Test
    fun aSearchResultWithABlankTitleIsLeftOutOfTheResults() {
        val cloud = TopicPickerCloud(RuntimeEnvironment.getApplication(), null)
        cloud.configure(1000, 1000, R.layout.board_related_topic_row, R.layout.board_related_topic_view, R.string.selected_title, R.string.search_magazines_tab, false)
        // A title of one space is blank, so this result must be dropped while Travel stays.
        val untitled = TopicInfo("flipboard/topic%2Funtitled", " ", "flipboard", "topic")
        cloud.setSearchResults(listOf(untitled, TopicInfo("flipboard/topic%2Ftravel", "Travel", "flipboard", "topic")), "Topics", "Magazines")
        val shown = cloud.topicPickerList!!.visibleRows.filterIsInstance<TopicPickerList.TopicRow>().flatMap { it.topics }.map { it.title }
        assertEquals(listOf("Travel"), shown)
    }
}
