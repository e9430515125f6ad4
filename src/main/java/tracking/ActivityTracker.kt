/*
 * Feeds activity creation into the happy-user detail-view count.
 */
package tracking

import android.app.Activity
import app.ads2.HappyUser
import flipboard.activities.DetailActivity

/**
 * Counts what the user does in the app's screens for the "happy user" checks (see [HappyUser]):
 * each article screen that finished opening counts as a detail view since the last crash.
 */
object ActivityTracker {

    @JvmStatic
    fun onActivityCreated(activity: Activity) {
        // An activity that called finish during its own creation never shows, so it is not
        // counted.
        if (activity is DetailActivity && !activity.isFinishing) {
            HappyUser.recordDetailView()
        }
    }
}
