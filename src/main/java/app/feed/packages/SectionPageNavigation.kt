package app.feed.packages

import android.content.Intent
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.HomeCarouselActivity

/** An intent to the main screen (the home carousel), opened from [navFrom]. */
fun FlipboardActivity.createMainIntent(navFrom: String): Intent = HomeCarouselActivity.createIntent(this, navFrom)

/**
 * Opens the main screen from [intent], over the screens already under this one (an existing main
 * screen is brought back rather than stacked again), and closes this one.
 */
fun FlipboardActivity.launchMain(intent: Intent) {
    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    finish()
}
