package flipboard.service

import flipboard.model.FeedItem

/** The partner whose actions apply to the item: its partner id, else the service it comes from. */
val FeedItem.partnerId: String?
    get() = partnerID ?: service
