package app.feed.packages

/**
 * Header row for community feeds; the three false flags are passed straight to PackageItem.
 */
class CommunityHeaderItem : PackageItem(ViewType.FEED_HEADER_COMMUNITY, false, false, false), ProfileHeader
