package transition

import coil.request.ErrorResult
import coil.request.ImageResult
import coil.request.SuccessResult

/**
 * A transition that directly sets the drawable.
 *
 * @see [Transition.Factory.DEFAULT]
 */
class DirectTransition(
    private val target: DrawableTarget,
    private val result: ImageResult,
) : Transition {

    /**
     * Only success and error results are handled; success goes to onSuccess, error to onError.
     */
    override fun transition() {
        when (result) {
            is SuccessResult -> target.onSuccess(result.drawable)
            is ErrorResult -> target.onError(result.drawable)
        }
    }

    /**
     * Creates new [DirectTransition] instances.
     *
     * This class is equal to, and has the same hash code, as [Transition.Factory.DEFAULT].
     */
    class Factory : Transition.Factory {

        override fun create(target: DrawableTarget, result: ImageResult) =
            DirectTransition(target, result)

        /**
         * Every instance is equal to every other, so any DirectTransition factory compares equal
         * to the default.
         */
        override fun equals(other: Any?) = other is Factory

        /**
         * Derived from the class alone, keeping equal instances at equal hash codes.
         */
        override fun hashCode() = this::class.java.hashCode()
    }
}
