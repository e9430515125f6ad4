/*
 * Checks the medium home-screen widget after a sign-in. An update broadcast fills it with a cover
 * story, and the next button moves it to the following story, tracked by the stored item id. That
 * first press also starts the widget settings, where choosing the three-hour interval schedules
 * one repeating alarm and stops later presses from opening settings. waitFor polls the main looper
 * because the widget's views and stored id change only after pending work runs.
 */
package flipboard.widget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceGroup
import app.ads2.SignInManager
import app.settings.WidgetSettingsFragment
import flipboard.core.R
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A placed widget shows an item of the signed-in user's cover stories, and its next button shows the next one;
 * that first press opens the widget settings, whose refresh interval sets the refresh alarm and is kept.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeScreenWidgetTest {
    /**
     * Unlike ScreenTest.waitFor, this fails with what as the message, checking once more after the
     * deadline.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!check() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertTrue(what, check())
    }

    @Test
    fun widgetShowsItemsAndMovesToTheNextOne() {
        val app = RuntimeEnvironment.getApplication()
        var signedIn = false
        SignInManager.login("rita", "reading123", null, false, object : SignInManager.SignInListener {
            override fun onSignInError(errorMessage: String?, authFailedUserCredential: SignInManager.UserCredential?) = throw AssertionError(errorMessage)
            override fun onSignedIn(signInMethod: SignInManager.SignInMethod, isExistingUser: Boolean, userCredential: SignInManager.UserCredential?) { signedIn = true }
        })
        waitFor("signed in") { signedIn }
        FlipboardManager.instance.markFirstLaunchDone()

        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // createWidget sets up a widget id with its layout but sends no update broadcast; the
        // onReceive call below delivers the first one.
        val id = widgets.createWidget(FlipboardWidgetMedium::class.java, R.layout.appwidget_medium)
        // The launcher placed it: the system asks its provider for the first update.
        widgets.getAppWidgetProviderFor(id).onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setComponent(ComponentName(app, FlipboardWidgetMedium::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        // Each lambda reads afresh on every call, so the waits see the widget's latest views.
        val title = { widgets.getViewFor(id).findViewById<TextView>(R.id.widget_title).text?.toString().orEmpty() }
        // Rebuilds a FlipboardWidgetSection from the user's cover stories on every call and loads
        // its primary items, the list that the widget steps through.
        val stories = { FlipboardWidgetSection(FlipboardManager.instance.user.coverStories).apply { loadPrimaryItems() }.primaryWidgetItems }
        // The widget keeps the id of the item it shows ("<appWidgetId>ItemId"); two stories may share a title.
        val shown = { stories().firstOrNull { it.id == FlipboardWidgetManager.preferences.getString("${id}ItemId", "") } }
        waitFor("the widget shows a cover story") { shown()?.title == title() }
        val first = shown()!!

        widgets.getViewFor(id).findViewById<View>(R.id.widget_chevron_next).performClick()
        val items = stories()
        // With 4 items and the first at index 3, (3 + 1) % 4 = 0, so the expected next item wraps
        // round to the start.
        val next = items[(items.indexOfFirst { it.id == first.id } + 1) % items.size]
        // With a single story, next would equal first; this makes sure the data gives at least two
        // distinct items.
        assertNotEquals(first.id, next.id)
        waitFor("the widget moves on to ${next.id}") { shown()?.id == next.id && title() == next.title }

        // The first press opened the widget settings: "Every 3 hours" sets the refresh alarm to it.
        val settings = Robolectric.buildActivity(FLPreferenceActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The settings screen is the fragment in fragment_container, and its first preference is
        // the category that holds the interval choices.
        val screen = (settings.supportFragmentManager.findFragmentById(R.id.fragment_container) as WidgetSettingsFragment).preferenceScreen
        val category = screen.getPreference(0) as PreferenceGroup
        (0 until category.preferenceCount).map { category.getPreference(it) }
            .first { it.title == app.getString(R.string.widget_update_interval_3_hours) }.performClick()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // Exactly one alarm must be scheduled, repeating every 3 hours: 3 × 3,600,000 = 10,800,000
        // ms.
        assertEquals(listOf(3 * AlarmManager.INTERVAL_HOUR), alarms.map { it.intervalMs })
        settings.finish()
        // The choice is kept: the next press opens no settings.
        widgets.getViewFor(id).findViewById<View>(R.id.widget_chevron_next).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The settings intent was taken off the queue above, so null here means this press started
        // nothing.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
