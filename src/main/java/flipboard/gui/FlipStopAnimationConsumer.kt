package flipboard.gui

import android.graphics.drawable.Animatable
import android.widget.ImageView
import io.reactivex.rxjava3.functions.Consumer
import flipboard.app.flipping.FlipUtil

/**
 * Stop animation on a particular [Animatable] [imageView] during a flip event.
 */
internal class FlipStopAnimationConsumer(private val imageView: ImageView) : Consumer<FlipUtil.FlipEvent> {
    /**
     * Stops the drawable showing when the event arrives, not the one present at subscription, and
     * does nothing if that drawable is not Animatable.
     */
    override fun accept(event: FlipUtil.FlipEvent) {
        val d = imageView.drawable
        if (d is Animatable) {
            d.stop()
        }
    }
}
