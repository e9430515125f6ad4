package flipboard.service

import cd.e_2

/**
 * Adapts a Kotlin function to the consumer interface by running it on accept.
 */
internal object ActionInvoker : e_2<() -> Unit> {
    fun invokeAction(action: () -> Unit) {
        action.invoke()
    }

    override fun accept(action: () -> Unit) {
        invokeAction(action)
    }
}
