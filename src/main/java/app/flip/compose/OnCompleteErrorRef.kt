/*
 * Passes the item id and the error, both nullable, unchanged to onFlipCallback.
 */
package app.flip.compose

internal class OnCompleteErrorRef(private val receiver: ItemFlipPresenter) : Function2<String?, Throwable?, Unit> {
    override fun invoke(itemId: String?, error: Throwable?) =
        receiver.onFlipCallback(itemId, error)
}
