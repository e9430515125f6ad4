/*
 * Turns config folders into explore tabs, one RecyclerView page per group, shown either as a
 * TvHomeView presenter or as a list backed by a ContentDrawerAdapter. updateGroups is the entry
 * point: it builds each tab's items through buildContentItems, which merges brick sections into
 * multi-column rows via pairBricks, then replaces groups and refreshes the adapter. The item
 * count, view types and binding all read the same groups list, so it is only ever swapped whole.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.core.AppResources
import flipboard.model.CarouselCard
import flipboard.model.ConfigBrick
import flipboard.model.ConfigFolder
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemHeader
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher
import flipboard.model.DualBrick
import flipboard.model.GuideSwitch
import flipboard.model.TripleBrick
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Locale
import app.tv.home.TvHomeView
import app.collections.isNotNullOrEmpty

internal class ExploreTabAdapter(private val activity: FlipboardActivity) : RecyclerView.Adapter<ExploreViewHolder>() {
    /**
     * Current tabs in display order, indexed directly by adapter position; empty until
     * updateGroups runs.
     */
    private var groups: List<ExploreViewItem> = emptyList()

    /**
     * Puts all brick sections first, paired into rows, then the other sections under uppercase
     * subhead headers in the order each subhead first appears, which the LinkedHashMap keeps.
     */
    private fun buildContentItems(configContentGuideSections: List<ConfigSection>): List<ContentDrawerListItem> {
        val contentItems = mutableListOf<ContentDrawerListItem>()
        val subheadSectionsMap = LinkedHashMap<String?, ArrayList<ConfigSection>>()
        for (section in configContentGuideSections) {
            // Brick sections share the empty-string key so they can be pulled out together; a
            // brickless section with an empty subhead also lands there and is then dropped by the
            // brick filter.
            val subhead: String? = if (section.brick == null) section.subhead else ""
            val sections = subheadSectionsMap.getOrPut(subhead) { ArrayList() }
            sections.add(section)
        }

        // Removing the key keeps brick sections out of the subhead loop below; toMutableList is
        // needed because pairBricks deletes absorbed sections from its argument.
        subheadSectionsMap.remove("")?.filterTo(ArrayList()) { it.brick != null }?.takeIf { it.isNotEmpty() }?.let {
            val groupedSections = pairBricks(it.toMutableList())
            contentItems.addAll(groupedSections)
        }

        for ((subhead, sections) in subheadSectionsMap) {
            // Only sections with a remoteid are shown, so a subhead whose sections all lack one
            // gets no header.
            val headerSections = sections.filterTo(ArrayList()) { it.remoteid != null }
            if (headerSections.isNotEmpty()) {
                if (!subhead.isNullOrEmpty()) {
                    contentItems += ContentDrawerListItemHeader(subhead.uppercase(Locale.getDefault()), null)
                }
                contentItems += headerSections
            }
        }

        return contentItems
    }

    /**
     * Returns -1 when no tab has that group id.
     */
    fun indexOfGroup(groupId: String): Int = groups.indexOfFirst { it.groupId == groupId }
    fun titleAt(position: Int): String = groups[position].title

    fun isEmpty() = groups.isEmpty()

    override fun onBindViewHolder(holder: ExploreViewHolder, position: Int) {
        when (holder) {
            is ExploreViewHolder.PresenterViewHolder -> {
                holder.presenter.openSubTab(null, null)
            }
            is ExploreViewHolder.ListViewHolder -> {
                val items = groups[position].itemList
                // A new ContentDrawerAdapter is built on every bind, so a recycled list view never
                // keeps the previous tab's items.
                val contentDrawerAdapter = ContentDrawerAdapter(activity, items, groups[position].groupId, true)
                holder.listView.adapter = contentDrawerAdapter
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExploreViewHolder {
        // view type 1 is the "tv" group, see getItemViewType
        if (viewType == 1) {
            val presenter = TvHomeView(activity, false)
            return ExploreViewHolder.PresenterViewHolder(presenter)
        } else {
            val v = LayoutInflater.from(activity).inflate(AppResources.layout.fragment_discovery_explore_tab_list_view, parent, false)
            return ExploreViewHolder.ListViewHolder(v)
        }
    }

    /**
     * models is one list shared across folders: a spotlight carousel goes in at index 0 and the
     * "new" folder appends to it, so the carousel comes before the guide switcher header. A
     * spotlight folder never becomes its own tab.
     */
    fun updateGroups(configContentGuideSections: List<ConfigFolder>) {
        val models = ArrayList<ContentDrawerListItem>()
        val newGroups = ArrayList<ExploreViewItem>()
        for (configFolder in configContentGuideSections) {
            if (configFolder.isGroup("exploreSpotlight")) {
                val promoSections = configFolder.sections?.filterTo(ArrayList()) { it.brick != null }?.takeIf { it.isNotEmpty() }
                if (promoSections != null) {
                    val promoSection = CarouselCard()
                    promoSection.sections = promoSections
                    models.add(0, promoSection)
                }
            } else if (configFolder.isGroup("new")) {
                models.add(ContentDrawerListItemHeaderWithGuideSwitcher(GuideSwitch()))
                models.addAll(buildContentItems(configFolder.sections))
                newGroups.add(ExploreViewItem(configFolder.title, configFolder.groupid, models))

            } else if (!configFolder.isGroup("simplifiedui")
                    && configFolder.sections.isNotNullOrEmpty()) {
                // A missing or empty title is shown as "...".
                val title = if (configFolder.title.isNullOrEmpty()) "..." else configFolder.title
                val groupId = configFolder.groupid
                val sections = configFolder.sections
                val description = buildContentItems(sections)
                newGroups.add(ExploreViewItem(title, groupId, description))
            }
        }
        groups = newGroups
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return groups.size
    }

    /**
     * Type 1 selects the TvHomeView presenter in onCreateViewHolder; every other group id gets the
     * list layout.
     */
    override fun getItemViewType(position: Int): Int {
        return if (groups[position].groupId == "tv")
            1
        else
            2
    }

    companion object BrickGrouper {
        /**
         * Wraps each section whose brick asks for 2 or 3 per row in a DualBrick or TripleBrick and
         * pulls the following sections with the same perRow into it. Absorbed sections are then
         * removed in place, so the argument must be mutable, and the same instance is returned.
         * Example: perRow 3,3,3,3 gives one TripleBrick holding three bricks and a second
         * TripleBrick holding only the fourth; perRow 3,2 gives a TripleBrick with no extra
         * columns, then a lone DualBrick.
         */
        private fun <T : ContentDrawerListItem> pairBricks(bricks: List<T>): List<T> {
            val pairedBricks = ArrayList<T>()

            var currentSubheading: String? = null
            var i = 0
            while (i < bricks.size) {
                val brick = bricks[i]
                val brick1 = if (i + 1 < bricks.size) bricks[i + 1] else null

                // item type 4 is a section
                if (brick.itemType == 4) {
                    // Items of type 4 are assumed to be ConfigSection; the cast throws otherwise.
                    val section = brick as ConfigSection
                    val sectionBrick: ConfigBrick? = section.brick
                    if (sectionBrick != null) {
                        when (sectionBrick.perRow) {
                            2 -> {
                                val dualBrick = DualBrick()
                                // use the existing brick for position = 0 and position = 1
                                dualBrick.brick = section.brick
                                if (brick1 != null && brick1.itemType == 4) {
                                    val newBrick = (brick1 as ConfigSection).brick
                                    if (newBrick != null && newBrick.perRow == 2) {
                                        dualBrick.childBrick = newBrick
                                        // The absorbed brick gets a back-reference to its own
                                        // section, and i advances so the loop skips that section.
                                        newBrick.section = brick1
                                        pairedBricks.add(brick1)
                                        i++
                                    }
                                }
                                section.brick = dualBrick
                            }
                            3 -> {
                                val tripleBrick = TripleBrick()
                                tripleBrick.brick = section.brick
                                if (brick1 != null && brick1.itemType == 4) {
                                    val newBrick = (brick1 as ConfigSection).brick
                                    if (newBrick != null && newBrick.perRow == 3) {
                                        tripleBrick.secondColumn = newBrick
                                        newBrick.section = brick1
                                        pairedBricks.add(brick1)
                                        i++
                                    }
                                }

                                // Read after the possible increment above; if the second column
                                // stayed empty, this is the same item that already failed the
                                // check, so a third column is only filled after a second.
                                val brick2 = if (i + 1 < bricks.size) bricks[i + 1] else null

                                if (brick2 != null && brick2.itemType == 4) {
                                    val newBrick = (brick2 as ConfigSection).brick
                                    // make sure that we have 3rd per row for last column
                                    if (newBrick != null && newBrick.perRow == 3) {
                                        tripleBrick.thirdColumn = newBrick
                                        newBrick.section = brick2
                                        pairedBricks.add(brick2)
                                        i++
                                    }
                                }
                                section.brick = tripleBrick
                            }
                        }
                    }

                    // Only the first of consecutive sections with the same subhead keeps it:
                    // subheads A, A, B, A become A, null, B, A.
                    if (currentSubheading == null || currentSubheading != section.subhead) {
                        currentSubheading = section.subhead
                    } else {
                        // we got this subhead before
                        section.subhead = null
                    }
                }

                // item type 3 may hold children that are paired as well
                if (brick.itemType == 3
                        && brick.children != null) {
                    // The result is ignored because children are paired and trimmed in place,
                    // which needs children to be mutable.
                    pairBricks(brick.children)
                }
                ++i
            }

            (bricks as MutableCollection<T>).removeAll(pairedBricks)
            return bricks
        }
    }
}
