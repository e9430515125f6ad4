/*
 * Sponsor profile header with a name and an optional icon, never flagged first, last or nested.
 */
package app.feed.packages

import app.feed.packages.SectionFeedAdapter.Companion.ViewType
import com.flipboard.data.models.ValidImage

class SponsorHeaderItem(
    val name: String,
    val icon: ValidImage?
) : PackageItem(ViewType.SPONSOR_HEADER, false, false, false), ProfileHeader
