package flipboard.service

import flipboard.model.FeedItem

/** The partner whose actions apply to the item: its partner id, else the service it comes from. */
val FeedItem.partnerId: String?
    get() = partnerID ?: service

/** The service whose actions (like, boost, repost) the item offers: the service it comes from. */
fun FeedItem.getServiceId(): String? = service
