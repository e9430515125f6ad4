package app.ads2

import flipboard.model.UserCommsItem
import io.reactivex.rxjava3.functions.Consumer

/** Consumer that stores a single fetched [UserCommsItem] under the given key. */
internal class UserCommsPutConsumer(private val key: String) : Consumer<UserCommsItem> {
    override fun accept(item: UserCommsItem) {
        // Overwrites any item already stored under the same key.
        UserCommsManager.items[key] = item
    }
}
