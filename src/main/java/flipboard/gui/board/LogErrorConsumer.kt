package flipboard.gui.board

import cd.e_2
import flipboard.util.FlipLog

internal object LogErrorConsumer : e_2<Throwable> {

    override fun accept(error: Throwable) {
        // Errors are only logged, not shown to the user.
        FlipLog.Companion.getInternalLog().errorThrowable(error)
    }
}
