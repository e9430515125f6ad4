/*
 * Describes the community feed header row, which is tagged as a ProfileHeader.
 */
package app.feed.packages

import app.feed.packages.SectionFeedAdapter.Companion.ViewType

class CommunityHeaderItem : PackageItem(ViewType.FEED_HEADER_COMMUNITY, false, false, false), ProfileHeader
