package app.feed.packages

import app.feed.packages.SectionFeedAdapter.Companion.ViewType

/**
 * Profile feed-header row of view type FEED_HEADER_PROFILE, holding no item data of its own.
 */
class ProfileHeaderItem : PackageItem(ViewType.FEED_HEADER_PROFILE, false, false, false), ProfileHeader
