/*
 * Fills a TileView with a suggested FeedItem and opens that item's section when the tile is
 * tapped. bind turns the item into a Section and stores both on the tile, then sets the title,
 * image, byline and follower count. The click handler later reads those two values back from the
 * tile, so a tap before bind, or after a bind that found no section, does nothing. Each subtitle
 * field gets null when its condition fails.
 */
package app.feed.packages

import android.content.Context
import android.view.View
import app.ads2.FeedItemUtils
import app.ads2.buildTopicHeader
import flipboard.core.R
import flipboard.gui.section.FeedItemAttribution
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.item.TileView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader
import app.feed.text.UiUtils

class SuggestedTileBinder(private val tile: TileView, private val parentSection: Section?, private val navFrom: String) {

    init {
        // Set once here; the handler reads whatever bind last stored on the tile, so a recycled
        // tile opens its newest item.
        tile.setOnClickListener { onTileClicked(this, it) }
    }

    private fun buildByline(context: Context, authorName: String): String {
        return context.getString(R.string.toc_magazine_byline, authorName)
    }

    private fun formatFollowers(context: Context, followerCount: Int): String {
        return FeedItemAttribution.getHumanReadableFollowersCountString(context, followerCount)
    }

    private fun formatTitle(title: String?, feedType: String?): CharSequence? {
        return if (feedType == "topic") {
            // A missing topic title stays null, not an empty header.
            if (title != null) buildTopicHeader(title) else null
        } else {
            title
        }
    }

    fun bind(tileItem: FeedItem) {
        // The section may be null. In that case the title is not formatted, the byline is null and
        // taps are ignored.
        val section = FeedItemUtils.toSection(tileItem)
        tile.suggestedSection = section
        tile.tileItem = tileItem
        val title = tileItem.title
        UiUtils.setTextOrHide(tile.titleView, formatTitle(title, section?.feedType))
        var context = tile.context
        ImageLoader.with(context).loadImage(tileItem.availableImage).into(tile.imageView)
        val authorDisplayName = tileItem.authorDisplayName
        // A byline is built only for magazine sections that have an author name.
        UiUtils.setTextOrHide(tile.primarySubTitleView, if (section != null && section.isMagazine && authorDisplayName != null) buildByline(tile.context, authorDisplayName) else null)
        context = tile.context
        // The follower line is given text only for a positive count; a null or zero count passes
        // null.
        UiUtils.setTextOrHide(tile.secondarySubTitleView, tileItem.section?.followers?.takeIf { it > 0 }?.let { formatFollowers(context, it) })
    }

    companion object {
        /**
         * Kept in the companion, so it reaches the binder's private fields through the binder
         * passed in.
         */
        private fun onTileClicked(binder: SuggestedTileBinder, view: View) {
            val section = binder.tile.suggestedSection
            val item = binder.tile.tileItem
            // Both values come from the last bind; if either is null the tap does nothing.
            if (item != null && section != null) {
                val launcher = SectionLauncher.fromSection(section)
                // The remaining launch options keep their defaults
                launcher.startSectionActivity(view.context, binder.navFrom, if (binder.parentSection != null) binder.parentSection.remoteId else null, item.getId())
            }
        }
    }
}
