package transition

import coil.request.ImageResult

/**
 * An interface for applying transitions to the result of an image request.
 * Implementations of this are expected to start the transition in [transition].
 */
interface Transition {

    /** Start the transition. */
    fun transition()

    /** Create new [Transition] instances. */
    fun interface Factory {

        // Called once per result; the returned transition does not start until its transition
        // method is invoked.
        fun create(target: DrawableTarget, result: ImageResult): Transition

        // Default factory sets the result drawable with no animation.
        companion object {
            /** A factory that creates [DirectTransition] instances. */
            @JvmField
            val DEFAULT: Factory = DirectTransition.Factory()
        }
    }
}
