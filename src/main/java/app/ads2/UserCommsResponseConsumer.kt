package app.ads2

import flipboard.model.UserCommsResponse
import io.reactivex.rxjava3.functions.Consumer

/** Consumer that stores all items from a bulk [UserCommsResponse], keyed by their ids. */
internal object UserCommsResponseConsumer : Consumer<UserCommsResponse> {
    override fun accept(response: UserCommsResponse) {
        // A later item with the same id replaces an earlier one; an empty result list changes
        // nothing.
        for (item in response.results) {
            UserCommsManager.items[item.id] = item
        }
    }
}
