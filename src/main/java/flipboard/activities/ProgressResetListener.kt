package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/**
 * Resets the activity's progress bar to 0 once an animation has ended with it at 100.
 */
class ProgressResetListener(private val activity: DetailActivity) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // If progress is 100, reset to 0.
        if (activity.progressBar.progress == 100) {
            // Only a bar that reached 100 is cleared, so an animation ending mid-way leaves
            // partial progress visible.
            activity.progressBar.progress = 0
        }
    }
}
