package com.flipboard.composeBridge

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import app.ads2.SignInManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import flipboard.service.FlipboardManager
import flipboard.start.LocalServerApplication
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor

/** What the social-area tests share: waiting, signing in, asking the stand-in, reading a Compose screen. */
object SocialTestSupport {

    /** Runs the main looper (and its clock) until [done] holds, for at most about ten seconds. */
    fun waitFor(what: String, done: () -> Boolean) {
        // Frames only as the clock moves, so an endless animation (a spinner) cannot keep idleFor busy.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            composeFrames().forEach { it.doFrame(TimeUnit.MILLISECONDS.toNanos(SystemClock.uptimeMillis())) }
            Thread.sleep(10)
        }
    }

    /**
     * Compose's main-thread dispatchers outlive a test, but the looper messages and frames that they asked for are
     * dropped when the next test starts, which leaves them waiting for ever (a screen then never changes after it
     * is first drawn): a wait runs their pending work and frames itself.
     */
    private fun composeFrames() = listOf(AndroidUiDispatcher.Main, AndroidUiDispatcher.CurrentThread).map { context ->
        val dispatcher = context[ContinuationInterceptor]!!
        dispatcher.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(dispatcher) as Choreographer.FrameCallback
    }

    /** With an activity of the app open, signs in as the stand-in's user [username] ("rita" unless given); returns that activity. */
    fun signIn(username: String = "rita", password: String = "reading123", uid: String = "1001"): Activity {
        val open = Robolectric.buildActivity(Activity::class.java).setup().get()
        var done = false
        SignInManager.login(username, password, null, false, object : SignInManager.SignInListener {
            override fun onSignInError(errorMessage: String?, authFailedUserCredential: SignInManager.UserCredential?) = throw AssertionError(errorMessage)
            override fun onSignedIn(signInMethod: SignInManager.SignInMethod, isExistingUser: Boolean, userCredential: SignInManager.UserCredential?) { done = true }
        })
        waitFor("sign-in") { done && FlipboardManager.instance.user.uid == uid }
        return open
    }

    /** A GET of [path] (with the signed-in user's id) from the stand-in server, as JSON. */
    fun server(path: String): JsonObject {
        val sep = if (path.contains('?')) '&' else '?'
        val url = URL(LocalServerApplication.current!!.baseUrl() + "/" + path + sep + "userid=1001")
        val connection = url.openConnection() as HttpURLConnection
        return connection.inputStream.use { JsonParser.parseReader(it.reader()).asJsonObject }
    }

    private fun composeRoot(view: View): RootForTest? = when {
        view is RootForTest -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    /** The merged semantics nodes of the activity's Compose screen, in drawing order. */
    fun nodes(activity: Activity): List<SemanticsNode> = nodes(activity.window.decorView)

    /** The same for the Compose content under [view] (a dialog's window, say). */
    fun nodes(view: View): List<SemanticsNode> {
        val root = composeRoot(view) ?: return emptyList()
        // Robolectric draws nothing, and Compose lays new content out while drawing: lay it out here.
        root.measureAndLayoutForTest()
        val out = ArrayList<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out.add(node)
            node.children.forEach { walk(it) }
        }
        walk(root.semanticsOwner.rootSemanticsNode)
        return out
    }

    fun textOf(node: SemanticsNode): String =
        (node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text } ?: "") +
            (node.config.getOrNull(SemanticsProperties.EditableText)?.text ?: "")

    /** All texts that the Compose screen shows. */
    fun texts(activity: Activity): List<String> = nodes(activity).map { textOf(it) }.filter { it.isNotEmpty() }

    /** Taps the clickable node whose text contains [text]. */
    fun click(activity: Activity, text: String) {
        val node = nodes(activity).firstOrNull {
            textOf(it).contains(text, ignoreCase = true) && it.config.getOrNull(SemanticsActions.OnClick) != null
        } ?: fail("no clickable \"$text\" in ${texts(activity)}").let { return }
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }
}
