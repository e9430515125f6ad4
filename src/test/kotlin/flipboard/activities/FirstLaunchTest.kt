package flipboard.activities

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ads2.Navigation
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J2: the first-launch cover's "Get started" opens the topic picker, which shows the server's topics. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FirstLaunchTest {
    private fun texts(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun getStartedOpensTheTopicPicker() {
        val intent = Navigation.createFirstLaunchIntent(RuntimeEnvironment.getApplication(), "firstlaunch")
        val cover = Robolectric.buildActivity(FirstLaunchCoverActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val button = cover.findViewById<View>(R.id.first_launch_get_started_button)
        assertTrue(texts(button).any { it.text.toString() == "Get started" })
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val next = shadowOf(cover).nextStartedActivity
        assertEquals(TopicPickerActivity::class.java.name, next.component?.className)
    }
}
