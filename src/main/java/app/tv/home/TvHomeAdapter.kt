/*
 * Turns TV content groups into a flat list of RecyclerView rows and creates the matching view
 * holder for each. setContents rebuilds the whole list. A group with a remote id becomes a header
 * plus a video carousel taken from the matching feed section. A group without one becomes a header
 * plus grid rows of category or publisher sections from the premium content guide. Each row's
 * viewType ordinal serves as the adapter view type, which onCreateViewHolder maps back to a
 * RowType.
 */
package app.tv.home

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.model.ConfigSection
import flipboard.model.FeedItem
import flipboard.model.FlipboardTvContentGroup
import flipboard.model.toVideoItem
import flipboard.service.ConfigManager
import flipboard.service.Section

class TvHomeAdapter(private val context: Context, private val eventHandler: TvHomeView.TvHomeListener) : RecyclerView.Adapter<HomeViewHolder>() {

    companion object {
        const val DEFAULT_SPAN = 8

        enum class RowType {
            GROUP_HEADER, ITEM_CAROUSEL_LARGE, ITEM_CAROUSEL_SMALL, SECTION_GRID_ROW, PUBLISHER_GRID_ROW, SECTION_ROW
        }
    }

    private val rows = mutableListOf<HomeItem>()

    override fun onBindViewHolder(holder: HomeViewHolder, position: Int) {
        holder.bind(rows[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeViewHolder {
        // Both carousel types share one holder class, which is told which size to use.
        return when (RowType.values()[viewType]) {
            RowType.SECTION_ROW -> {
                SectionRowViewHolder(parent, eventHandler)
            }
            RowType.PUBLISHER_GRID_ROW -> {
                PublisherGridViewHolder(parent, eventHandler)
            }
            RowType.SECTION_GRID_ROW -> {
                SectionGridRowViewHolder(parent, eventHandler)
            }
            RowType.ITEM_CAROUSEL_SMALL, RowType.ITEM_CAROUSEL_LARGE -> {
                CarouselViewHolder(parent, eventHandler, RowType.values()[viewType])
            }
            RowType.GROUP_HEADER -> {
                GroupHeaderViewHolder(parent, eventHandler)
            }
        }
    }

    fun setContents(contents: List<FlipboardTvContentGroup>, feedSections: List<Section>, premiumContentGuideSections: List<ConfigSection>?) {
        // Existing rows are discarded, so each call replaces the content entirely.
        rows.clear()
        // Holds ids of videos already placed in a carousel; it gains ids only after a group's
        // videos are chosen, so it keeps those videos out of later groups.
        val distinctVideoUrls = mutableSetOf<String>()
        contents.forEachIndexed { index, contentGroup ->
            if (contentGroup.remoteId != null) {
                // A group whose remote id matches no feed section adds no rows.
                val section = feedSections.find { section -> section.matchesRemoteId(contentGroup.remoteId) }
                section?.let {
                    val videos = section
                            .items
                            .asSequence()
                            .filter { item ->
                                isNewVideo(distinctVideoUrls, item)
                            }
                            .mapNotNull { validItem ->
                                validItem.toVideoItem(false)
                            }
                            .take(ConfigManager.config.FlipboardTVMaxItemsToShow)
                            .toList()
                    // A section with no qualifying videos contributes neither header nor carousel.
                    if (videos.isNotEmpty()) {
                        distinctVideoUrls.addAll(videos.mapNotNull { it.id })
                        val title = section.displayTitle
                            ?: context.getString(R.string.placeholder_title)
                        rows.add(
                            GroupHeaderItem(
                                title, ValidSectionLink(
                                    section.remoteId,
                                    title = title
                                )
                            )
                        )
                        // Only the group at index 0 of contents gets the large carousel; if that
                        // group yields no videos, every carousel is small.
                        rows.add(
                            CarouselItem(
                                videos,
                                section.remoteId,
                                if (index == 0) RowType.ITEM_CAROUSEL_LARGE else RowType.ITEM_CAROUSEL_SMALL
                            )
                        )
                    }
                }
            } else {
                contentGroup.subhead?.let {
                    premiumContentGuideSections?.let {
                        val sections = premiumContentGuideSections.filter { section ->
                            section.isInSubheadGroup(contentGroup.subhead)
                        }
                        if (sections.isNotEmpty()) {
                            // Only the empty subhead (categories, three per row) and "Publishers"
                            // (four per row) produce rows, and any other subhead is skipped; for
                            // example, seven category sections give rows of 3, 3 and 1.
                            when (contentGroup.subhead) {
                                "" -> {
                                    rows.add(
                                        GroupHeaderItem(context.getString(R.string.flipboard_tv_group_categories))
                                    )
                                    sections.chunked(3) {
                                        addSectionRow(it)
                                    }
                                }
                                "Publishers" -> {
                                    rows.add(
                                        GroupHeaderItem(context.getString(R.string.flipboard_tv_group_publishers))
                                    )
                                    sections.chunked(4) {
                                        addPublisherRow(it)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The whole list changed, so every row is rebound.
        notifyDataSetChanged()
    }

    private fun addPublisherRow(rowPublishers: List<ConfigSection>) {
        val rowData = mutableListOf<ValidSectionLink>()
        // Entries whose remoteid is not a non-blank String are dropped, so a row can hold fewer
        // than four links, and it is still added when all are dropped.
        rowPublishers.forEach {
            (it.remoteid as? String)?.let { remoteId ->
                if (remoteId.isNotBlank()) {
                    val title = it.title ?: context.getString(R.string.placeholder_title)
                    val image = ValidImage(url = it.imageURL)
                    val validSectionLink = ValidSectionLink(remoteId = remoteId, title = title, image = image)
                    rowData.add(validSectionLink)
                }
            }
        }
        rows.add(PublisherGridItem(rowData))
    }

    private fun addSectionRow(rowSections: List<ConfigSection>) {
        // Unlike publisher rows, every section is kept, its remoteid converted with toString, with
        // an image only when the brick has an imageURL.
        val rowData = rowSections.map {
            ValidSectionLink(
                    remoteId = it.remoteid.toString(),
                    title = it.title,
                    image = it.brick?.imageURL?.let { imageUrl ->
                        ValidImage(url = imageUrl)
                    }
            )
        }
        rows.add(SectionGridItem(rowData))
    }

    /**
     * Checks the video item id against the set of remoteIds that setContents fills; YouTube-hosted
     * videos are always excluded.
     */
    private fun isNewVideo(distinctVideoUrls: MutableSet<String>,
                           item: FeedItem) = item.isVideo &&
                    item.toVideoItem(false)?.id.let { id -> id == null || !distinctVideoUrls.contains(id) } &&
                item.sourceDomain != "youtube.com"

    override fun getItemCount() = rows.size

    /**
     * The row item supplies its own type, and onCreateViewHolder decodes the ordinal with the same
     * enum.
     */
    override fun getItemViewType(position: Int): Int {
        return rows[position].viewType.ordinal
    }
}
