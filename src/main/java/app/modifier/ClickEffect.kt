/*
 * Scales an element down while a pointer is held on it. One remembered flag is set by the gesture
 * loop and read by the graphics layer.
 */
package app.modifier

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Shrinks the element slightly while a finger is down on it, as tappable chips and tiles do. It
 * only watches the touches and consumes none, so a clickable placed after it still gets the tap.
 */
fun Modifier.clickEffect(pressedScale: Float = 0.95f): Modifier = composed {
    var pressed by remember { mutableStateOf(false) }
    this
        .graphicsLayer {
            val scale = if (pressed) pressedScale else 1f
            scaleX = scale
            scaleY = scale
        }
        .pointerInput(Unit) {
            awaitEachGesture {
                // requireUnconsumed = false lets the press show even when an earlier handler
                // already consumed the down event.
                awaitFirstDown(requireUnconsumed = false)
                pressed = true
                // Returns on a lift or a cancel alike, so the scale resets even when the gesture
                // is cancelled.
                waitForUpOrCancellation()
                pressed = false
            }
        }
}
