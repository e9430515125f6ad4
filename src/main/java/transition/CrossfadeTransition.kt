package transition

import coil.decode.DataSource
import coil.drawable.CrossfadeDrawable
import coil.request.ErrorResult
import coil.request.ImageResult
import coil.request.SuccessResult

/** A transition that crossfades from the target's current drawable to the result's drawable. */
class CrossfadeTransition(
    private val target: DrawableTarget,
    private val result: ImageResult,
    /** The duration of the cross fade animation in milliseconds. */
    val durationMillis: Int,
    /** Whether the crossfade drawable should prefer its exact intrinsic size. */
    val preferExactIntrinsicSize: Boolean,
) : Transition {

    /**
     * A zero or negative duration is rejected at construction, so the animation always has
     * positive length.
     */
    init {
        require(durationMillis > 0) { "durationMillis must be > 0." }
    }

    override fun transition() {
        // Fades from whatever the target shows now to the result drawable, using the request's
        // scale.
        val drawable = CrossfadeDrawable(
            start = target.drawable,
            end = result.drawable,
            scale = result.request.scale,
            durationMillis = durationMillis,
            fadeStart = result !is SuccessResult || !result.isPlaceholderCached,
            preferExactIntrinsicSize = preferExactIntrinsicSize,
        )
        // The crossfade drawable is delivered in place of the raw result drawable.
        when (result) {
            is SuccessResult -> target.onSuccess(drawable)
            is ErrorResult -> target.onError(drawable)
        }
    }

    /** Create new [CrossfadeTransition] instances. */
    class Factory(
        /** The duration of the cross fade animation in milliseconds. */
        private val durationMillis: Int = 100,
        /** Whether the crossfade drawable should prefer its exact intrinsic size. */
        private val preferExactIntrinsicSize: Boolean = false,
    ) : Transition.Factory {

        /**
         * Same check as the transition, so a bad duration fails when the factory is built rather
         * than per image.
         */
        init {
            require(durationMillis > 0) { "durationMillis must be > 0." }
        }

        /**
         * Errors and memory-cache hits skip the crossfade and use the default direct transition.
         */
        override fun create(target: DrawableTarget, result: ImageResult): Transition {
            if (result !is SuccessResult) return Transition.Factory.DEFAULT.create(target, result)
            // A memory-cache hit is set directly, with no fade.
            if (result.dataSource == DataSource.MEMORY_CACHE) {
                return Transition.Factory.DEFAULT.create(target, result)
            }
            return CrossfadeTransition(
                target = target,
                result = result,
                durationMillis = durationMillis,
                preferExactIntrinsicSize = preferExactIntrinsicSize,
            )
        }

        /**
         * Equal when both duration and size preference match, so factories with the same settings
         * compare equal.
         */
        override fun equals(other: Any?) = this === other ||
            other is Factory &&
            durationMillis == other.durationMillis &&
            preferExactIntrinsicSize == other.preferExactIntrinsicSize

        /**
         * For example 100 ms with true gives 31 * 100 + true.hashCode().
         */
        override fun hashCode() = 31 * durationMillis + preferExactIntrinsicSize.hashCode()
    }
}
