package flipboard.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (`mvn -B test -Pstart`): boots the app under Robolectric through its
 * Application class, opens the manifest's launcher activity, follows each activity that the app starts,
 * prints each one's class and the texts on its screen and saves a PNG of it under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartProgram {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("APPLICATION ${app.javaClass.name}")
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        if (intent == null) {
            println("NO LAUNCHER ACTIVITY in the manifest yet")
            return
        }
        File("target/screens").mkdirs()
        var step = 0
        while (intent != null && step < 8) {
            val className = intent.component?.className ?: break
            val cls = try {
                Class.forName(className).asSubclass(Activity::class.java)
            } catch (e: ClassNotFoundException) {
                println("STARTED $className (not in the build)")
                break
            }
            val controller = Robolectric.buildActivity(cls, intent).setup()
            shadowOf(Looper.getMainLooper()).idle()
            val activity = controller.get()
            step++
            println("ACTIVITY $step: ${cls.name}${if (activity.isFinishing) " (finished)" else ""}")
            if (!activity.isFinishing) {
                val root = activity.window.decorView
                texts(root).forEach { println("  TEXT: $it") }
                val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bmp))
                val file = File("target/screens/$step-${cls.simpleName}.png")
                file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("  SCREEN: $file")
            }
            intent = shadowOf(activity).nextStartedActivity
            if (intent != null) println("  STARTS: ${intent.component?.className} ${intent.extras?.keySet()?.sorted() ?: ""}")
        }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
