/*
 * Supplies a 250 ms tween for every Boolean transition segment, whichever way it runs, to animate
 * Float values.
 */
package customfeed

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable

object ShowMoreAnimationSpec :
    @Composable (Transition.Segment<Boolean>) -> FiniteAnimationSpec<Float> {
    @Composable
    override fun invoke(segment: Transition.Segment<Boolean>): FiniteAnimationSpec<Float> {
        return tween<Float>(durationMillis = 250)
    }
}
