package app.feed.packages

import app.feed.data.FeedItem2
import flipboard.model.FeedItem

/** Whether the item is pinned to the top of the magazine or profile that it is shown in. */
val FeedItem2<FeedItem>.isPinned: Boolean
    get() = payload.pinned

/**
 * Where the item comes from: its service (a social service's name, "flipboard" for Flipboard's
 * own items), else the domain of its source.
 */
val FeedItem2<*>.url: String?
    get() = service ?: sourceDomain

/** When the item was created (ms since the epoch), as the row's timestamp shows it. */
val FeedItem2<*>.timestamp: Long?
    get() = dateCreated
