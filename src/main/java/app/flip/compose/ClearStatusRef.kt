/*
 * Calls clear on the given CreateFlipViewModel each time it is invoked.
 */
package app.flip.compose

internal class ClearStatusRef(private val receiver: CreateFlipViewModel) : () -> Unit {
    override fun invoke() = receiver.clear()
}
