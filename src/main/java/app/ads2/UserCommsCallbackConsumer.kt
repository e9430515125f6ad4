package app.ads2

import flipboard.model.UserCommsItem
import io.reactivex.rxjava3.functions.Consumer

/** Consumer that passes each received item to the callback. */
internal class UserCommsCallbackConsumer(private val callback: (UserCommsItem) -> Unit) : Consumer<UserCommsItem> {
    override fun accept(userCommItem: UserCommsItem) {
        // Passes every emitted item on, with no filtering.
        callback.invoke(userCommItem)
    }
}
