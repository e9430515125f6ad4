package flipboard.service

import flipboard.model.FeedItem

/**
 * Returns the service of the logged-in account for this item's service, or null if there is no such account.
 */
fun FeedItem.loggedInService(): String? {
    // Null when the user has no account for the item's service.
    return FlipboardManager.instance.user.findAccountByService(service)?.service
}
