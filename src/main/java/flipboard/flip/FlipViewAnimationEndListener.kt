/*
 * When the flip animation ends, this listener removes itself from the animator. If the view has an
 * adapter, it locks on the view, detaches the view from the adapter, resets it and attaches it
 * again; with no adapter it does nothing.
 */
package flipboard.flip

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator

// AnimatorListener that rebuilds the content of the provided FlipView when animation
// concludes.
class FlipViewAnimationEndListener internal constructor(private val animator: ObjectAnimator, private val view: FlipView) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        animator.removeListener(this)
        view.flipAdapter?.run {
            synchronized(view) {
                detachView(view)
                view.resetView()
                attachView(view)
            }
        }
    }
}
