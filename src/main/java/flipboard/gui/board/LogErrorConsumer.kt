/*
 * Sends any stream error to the internal log and does nothing else.
 */
package flipboard.gui.board

import io.reactivex.rxjava3.functions.Consumer
import flipboard.util.FlipLog

internal object LogErrorConsumer : Consumer<Throwable> {

    override fun accept(error: Throwable) {
        FlipLog.Companion.getInternalLog().errorThrowable(error)
    }
}
