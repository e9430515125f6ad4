/*
 * Builds the home-carousel intent with navFrom and a "launch_from" extra, and starts it from any
 * context.
 */
package app.ads2

import android.app.Activity
import android.content.Context
import android.content.Intent
import flipboard.gui.board.HomeCarouselActivity

/**
 * Opens the main (home carousel) screen, bringing an existing one to the front. [source] tells
 * the main screen where it was launched from.
 */
fun openMainActivity(context: Context, navFrom: String, source: String?) {
    val intent = HomeCarouselActivity.createIntent(context, navFrom)
        .putExtra("launch_from", source)
    // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
    if (context !is Activity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(intent)
}
