/*
 * Wraps a tapped section link so it can later open that link's section, with its referrer, from
 * any context.
 */
package flipboard.gui.section

import android.content.Context
import flipboard.model.FeedSectionLink

/** Opens the feed of a section link tapped in an item's attribution line. */
class SectionLinkHandler private constructor(private val link: FeedSectionLink) {

    /**
     * `navFrom` is passed on as the origin of the navigation.
     */
    fun launch(context: Context, navFrom: String) {
        SectionLauncher.fromFeedLinkWithReferrer(link).startSectionActivity(context, navFrom)
    }

    companion object {
        fun getSectionLinkHandler(link: FeedSectionLink): SectionLinkHandler = SectionLinkHandler(link)
    }
}
