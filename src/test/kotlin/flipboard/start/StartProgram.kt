/*
 * Runs the app as a walk-through rather than a check. start finds the launch intent. follow then
 * builds each activity in turn, idles while background work answers, prints the activity's texts,
 * saves a shot and moves on to what it started. With start.user set, it signs that user in, walks
 * the launch screen again and then opens the first section that is not cover stories. step numbers
 * screens across all walks.
 */
package flipboard.start

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ads2.SignInManager
import flipboard.gui.FLStaticTextView
import flipboard.gui.section.SectionLauncher
import flipboard.service.FlipboardManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The README's start command (`mvn -B test -Pstart`): boots the app under Robolectric through its
 * Application class, opens the manifest's launcher activity, follows each activity that the app starts,
 * prints each one's class and the texts on its screen and saves a PNG of it under target/screens/.
 * With `-Dstart.user=NAME -Dstart.password=PASSWORD` (a user of the data file) it then signs that user in,
 * as the sign-in screen does, starts the app again from the launcher (the home, with the user's sections)
 * and opens the user's first followed section, as its tile does.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartProgram {
    /**
     * Counts screens across every follow call, so the shot file names never repeat within one run.
     */
    private var step = 0

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("APPLICATION ${app.javaClass.name}")
        val launch: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        if (launch == null) {
            println("NO LAUNCHER ACTIVITY in the manifest yet")
            return
        }
        File("target/screens").mkdirs()
        follow(launch)

        // Without start.user, the run ends after the first walk.
        val user = System.getProperty("start.user") ?: return
        // null means no answer yet, so the wait below ends on either callback. If 5 s pass first,
        // it stays null and the run ends at the next check.
        var signedIn: Boolean? = null
        SignInManager.login(user, System.getProperty("start.password").orEmpty(), null, false, object : SignInManager.SignInListener {
            override fun onSignInError(errorMessage: String?, authFailedUserCredential: SignInManager.UserCredential?) {
                println("SIGN-IN FAILED: $errorMessage")
                signedIn = false
            }
            override fun onSignedIn(signInMethod: SignInManager.SignInMethod, isExistingUser: Boolean, userCredential: SignInManager.UserCredential?) {
                signedIn = true
            }
        })
        idleUntil { signedIn != null }
        if (signedIn != true) return
        println("SIGNED IN: $user (uid ${FlipboardManager.instance.user.uid})")
        follow(launch)
        // Cover stories are skipped; with no other section, nothing more is opened.
        val section = FlipboardManager.instance.user.sections.firstOrNull { !it.isCoverStories() } ?: return
        follow(SectionLauncher.fromSectionId(section.remoteId).buildIntent(app, "start"))
    }

    /** Opens [first] and each activity that it starts in turn, printing and saving each screen. */
    private fun follow(first: Intent) {
        var intent: Intent? = first
        var steps = 0
        // Each walk is capped at 8 activities, which ends a chain of activities that keep starting
        // one another.
        while (intent != null && steps++ < 8) {
            // An intent without an explicit component ends the walk, since there is no class to
            // build.
            val className = intent.component?.className ?: break
            val cls = try {
                Class.forName(className).asSubclass(Activity::class.java)
            } catch (e: ClassNotFoundException) {
                println("STARTED $className (not in the build)")
                break
            }
            val controller = Robolectric.buildActivity(cls, intent).setup()
            // The condition is never met, so this always idles the full 5 s, giving background
            // requests time to answer before the screen is read.
            idleUntil { false }
            val activity = controller.get()
            step++
            println("ACTIVITY $step: ${cls.name}${if (activity.isFinishing) " (finished)" else ""}")
            if (!activity.isFinishing) {
                val root = activity.window.decorView
                texts(root).forEach { println("  TEXT: $it") }
                shot(root, "$step-${cls.simpleName}")
                println("  SCREEN: target/screens/$step-${cls.simpleName}.png")
            }
            // A finished activity is still asked what it started, which is how a launcher that
            // forwards at once is followed.
            intent = shadowOf(activity).nextStartedActivity
            if (intent != null) println("  STARTS: ${intent.component?.className} ${intent.extras?.keySet()?.sorted() ?: ""}")
        }
    }

    /** Runs the main looper (and lets the app's background requests answer) until [done], at most 5 s. */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        do {
            // idleFor advances the looper's clock by 100 ms and runs the tasks that fall due,
            // while the sleep gives real threads time to work. The do-while runs at least once
            // even when done is already true.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        } while (!done() && System.currentTimeMillis() < end)
    }

    /**
     * INVISIBLE and GONE views drop out together with their children. A view reaches the
     * FLStaticTextView branch only if it is not a TextView, and blank texts are left out.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is FLStaticTextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
