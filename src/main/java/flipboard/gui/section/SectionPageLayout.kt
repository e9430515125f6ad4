package flipboard.gui.section

import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.math.DisplayUtils
import flipboard.core.AppResources
import flipboard.gui.ViewBindings
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.service.AdManager
import flipboard.service.FeedItemUtil
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FlipLog
import app.ads2.CrashReporter
import app.ads2.setUpperTitle
import kotlin.math.ceil
import kotlin.math.min

object SectionPageLayout {
    private val logger = FlipLog.getOrCreateLog("templates")

    @JvmStatic
    val fallbackTemplate: SectionPageTemplate = SectionPageTemplates.backupTemplate

    /**
     * This is evaluated once, when the object is first used, so later device-mode changes are not
     * picked up.
     */
    val numberedTemplate: SectionPageTemplate = when {
        FlipboardManager.instance.isPhone -> fallbackTemplate
        FlipboardManager.instance.resources.getBoolean(AppResources.bool.is_tablet_large) -> SectionPageTemplates.nytMostEmailedTemplate
        else ->  SectionPageTemplates.doubleTeamTemplate
    }

    /** When set, always use this template. */
    var forcedTemplate: SectionPageTemplate? = null
        private set

    private val actionBarHeight by ViewBindings.dimenLazy(FlipboardManager.instance.resources, AppResources.dimen.action_bar_height)

    /**
     * Create a page showing the given ad
     * @param section The section the page will belong to
     * @param ad The ad to show
     */
    @JvmStatic
    fun createAdGroup(section: Section, ad: AdManager.AdHolder): Group {
        val item = FeedItem()
        item.type = "image"
        item.service = section.service
        return Group(section, fallbackTemplate, item, ad)
    }

    /**
     * Create a page showing the given ad item
     * @param section The section the page will belong to
     * @param adItem The ad item to show
     */
    @JvmStatic
    fun createAdItemGroup(section: Section, adItem: FeedItem): Group {
        return Group(section, fallbackTemplate, adItem, Group.PageType.REGULAR)
    }

    /**
     * Create a group for a loading page
     */
    fun createLoadingGroup():Group{
        return Group(Group.PageType.LOADING)
    }

    /**
     * Create a group for a page without content
     */
    fun createNoContentGroup():Group{
        return Group(Group.PageType.NO_CONTENT)
    }

    /**
     * Create groups until there are no more items
     * @param section The section the groups will belong to
     * @param franchiseItem The franchise item they will belong to
     * @param precedingGroups The groups already laid out in the section
     * @param width The width of the section groups
     * @param height The height of the section groups
     */
    @JvmStatic
    fun createFranchiseGroups(
        section: Section, franchiseItem: FeedItem, precedingGroups: List<Group>,
        width: Int, height: Int
    ): List<Group> {
        val groups = mutableListOf<Group>()
        // Items are gathered first, skipping hidden items. For a profile's own "likes" franchise,
        // each activity item is replaced by its target item when one exists.
        val itemsToFill = ArrayList<FeedItem>(franchiseItem.items?.size ?: 0)
        franchiseItem.items?.forEach { item ->
            if (!section.shouldHideItem(item)) {
                if ("likes" == franchiseItem.groupType && item.isActivityItem && section.isProfileSection() &&
                    section.isOwnedBy(item.userid)
                ) {
                    itemsToFill.add(FeedItemUtil.unwrapActivityItem(item) ?: item)
                } else {
                    itemsToFill.add(item)
                }
            }
            // The parent link is set even on hidden items.
            item.parentGroup = franchiseItem
        }
        var pageCount = 0
        // Every branch removes items or clears the list. If layoutPage returns no items to remove,
        // the loop would not end.
        while (itemsToFill.isNotEmpty()) {
            val firstGroup: Group?
            if (
                franchiseItem.groupRenderHints?.preferredLayoutStyle == "equalStack" &&
                itemsToFill.size >=SectionPageTemplates.partyOfThreeTemplate.numberOfItems &&
                itemsToFill.all { it.isVideo }
            ) {
                firstGroup = Group(
                    section, SectionPageTemplates.partyOfThreeTemplate,
                    itemsToFill, null, true, width, height, true
                )
                itemsToFill.clear()
            } else if (
                franchiseItem.groupRenderHints?.preferredLayoutStyle == "threeUpCover" &&
                itemsToFill.size >= SectionPageTemplates.homeFeedCoverSideBySideTemplate.numberOfItems
            ) {
                firstGroup = Group(
                    section, SectionPageTemplates.homeFeedCoverSideBySideTemplate,
                    itemsToFill, null, true, width, height, true
                )
                itemsToFill.clear()
            } else if (
                franchiseItem.groupRenderHints?.preferredLayoutStyle == "fourUpGrid" &&
                itemsToFill.size >= SectionPageTemplates.pillarsTemplate.numberOfItems
            ) {
                firstGroup = Group(
                    section, SectionPageTemplates.pillarsTemplate,
                    itemsToFill, null, true, width, height, true
                )
                itemsToFill.clear()
            } else {
                val (group, itemsToRemove) = layoutPage(
                    section,
                    itemsToFill,
                    precedingGroups,
                    mutableListOf(),
                    width,
                    height,
                    true
                )
                firstGroup = group
                itemsToFill.removeAll(itemsToRemove)
            }
            if (firstGroup != null) {
                // Page positions count only pages that were actually created, starting at 0.
                firstGroup.franchiseMeta = createGroupItem(franchiseItem, pageCount)
                pageCount++
                firstGroup.setOpenMeasurementVerification(franchiseItem.adHolder?.ad?.vendor_verification_scripts)
                groups.add(firstGroup)
            }
        }
        // Page totals are only known after every page is built, so they are filled in on a second
        // pass.
        groups.forEach { group -> group.franchiseMeta?.let { fg -> fg.totalPagesInFranchise = groups.size } }
        return groups
    }

    /**
     * Constructs a [FranchiseGroupItem] object for a given page and position
     * @param franchiseItem The franchise item
     * @param pagePosition The position
     */
    private fun createGroupItem(franchiseItem: FeedItem, pagePosition: Int): FranchiseGroupItem {
        return FranchiseGroupItem(franchiseItem).apply {
            title = franchiseItem.title
            franchiseItem.detailSectionLink?.let {
                remoteId = it.remoteid
                footerTitle = it.title
            }
            pageInFranchise = pagePosition
        }
    }

    /**
     * Choose a new page template for the items and lay them out.
     *
     * @param section The section the page will belong to
     * @param items   The items to lay out.
     * @param precedingGroups The groups already laid out in the section
     * @param pageboxes The pageboxes that may be shown on the page
     * @param width The width of the section page
     * @param height The height of the section page, including the action bar
     * @param preserveItemOrderStrictly Whether to prioritise item order when laying out the page
     * @return The page and the items it uses
     */
    @JvmStatic
    fun layoutPage(
        section: Section,
        items: List<FeedItem>,
        precedingGroups: List<Group>,
        pageboxes: MutableList<SidebarGroup>,
        width: Int,
        height: Int,
        preserveItemOrderStrictly: Boolean
    ): Pair<Group?, List<FeedItem>> {
        // Callers get a null group and no used items for empty input. The inner non-empty check
        // never holds at this point.
        if (items.isEmpty()) {
            if (items.isNotEmpty()) {
                CrashReporter.logException(
                    IllegalStateException("Brand safety checks caused potential section loading issue"),
                    "There are ${items.size} non-brand safe items. Section EOF: ${section.eofState}. There are ${precedingGroups.size} pages."
                )
            }
            return Pair(null, listOf())
        }
        // Calculate the actual height by subtracting off the action bar
        val contentHeight = height - actionBarHeight

        // Layout the section in either portrait or landscape
        val isPortrait = portraitMode

        val forced = forcedTemplate
        // A forced template applies only when there are enough items to fill it. Otherwise the
        // normal selection runs.
        if (forced != null && forced.numberOfItems <= items.size) {
            val forcedGroup = Group(
                section,
                forced,
                items,
                null,
                isPortrait,
                width,
                contentHeight,
                preserveItemOrderStrictly
            )
            // List items are expanded into the items they refer to, so the caller removes those
            // items from its pending list.
            val usedItems = flattenItems(forcedGroup)
            return Pair(forcedGroup, usedItems)
        }
        var bestGroup: Group?
        if (section.layoutSettings.numbered) {
            bestGroup = Group(
                section,
                numberedTemplate,
                items,
                null,
                isPortrait,
                width,
                contentHeight,
                preserveItemOrderStrictly
            )
        } else {
            val firstItem = items[0]
            // An album or section cover always gets a page of its own on the fallback template,
            // and scoring is skipped.
            bestGroup = if (firstItem.isAlbum || firstItem.isSectionCover) {
                Group(section, fallbackTemplate, firstItem, Group.PageType.REGULAR)
            } else {
                null
            }

            if (bestGroup == null) {
                bestGroup = chooseBestGroup(
                    section,
                    items,
                    precedingGroups,
                    pageboxes,
                    width,
                    contentHeight,
                    isPortrait,
                    1,
                    preserveItemOrderStrictly
                )
            }
        }
        if (bestGroup != null) {
            // Numbering continues from the most recent numbered page: its first number plus its
            // item count minus one, then plus one here. For example, if the previous page starts
            // at 5 and holds 3 items, this page starts at 8. When no numbered page exists,
            // numbering starts at 1.
            var firstItemDisplayNumber = 0
            for (i in precedingGroups.indices.reversed()) {
                val previousGroup = precedingGroups[i]
                if (previousGroup.firstItemDisplayNumber > 0) {
                    firstItemDisplayNumber = previousGroup.firstItemDisplayNumber + ((if (previousGroup.items.size > 0) previousGroup.items.size - 1 else 0))
                    break
                }
            }
            bestGroup.firstItemDisplayNumber = firstItemDisplayNumber + 1
        }
        // When no template fits, the first item goes alone on the fallback template, so a
        // non-empty input always produces a page that uses at least one item when it is not a
        // list.
        val group = bestGroup ?: Group(
            section, fallbackTemplate,
            items.first(), Group.PageType.REGULAR
        )
        val usedItems = flattenItems(group)
        if (logger.isEnabled) {
            dumpGroupScores(section, group, isPortrait)
        }
        return Pair(group, usedItems)
    }

    /**
     * Flattens items in a group by replacing each list item with the items it refers to.
     *
     * @param group The group
     * @return A flattened list
     */
    private fun flattenItems(group: Group): List<FeedItem> {
        val flattenedItems: MutableList<FeedItem> = ArrayList()
        for (item in group.items) {
            // A list item with no referred items adds nothing.
            if (item.isType("list")) {
                val albumItems = item.referredByItems
                if (albumItems != null) {
                    flattenedItems.addAll(albumItems)
                }
            } else {
                flattenedItems.add(item)
            }
        }
        return flattenedItems
    }

    private fun dumpGroupScores(section: Section, group: Group, isPortrait: Boolean) {
        val screenWidth = DisplayUtils.screenWidth()
        val screenHeight = DisplayUtils.screenHeight()
        val areas = group.template.getAreas(isPortrait)
        // dump some debug info
        logger.d("template: ${group.template.name} - ${group.template.description}")
        for (i in group.items.indices) {
            val scoreWriter = StringBuilder()
            val item = group.items[i]
            // areas[i] assumes the template has at least as many areas as the group has items.
            val score = Group.scoreItem(screenWidth, screenHeight, areas[i], section, item, isPortrait, scoreWriter)
            logger.d(
                "item score: ${item.hashCode()}, $score, ${item.type}, ${item.id}, ${item.title}, $scoreWriter"
            )
        }
        logger.d("group score: ${group.score}")
    }

    /**
     * Try out all templates to see which one has the best score and then use that template for the new page.
     */
    private fun chooseBestGroup(
        section: Section, items: List<FeedItem>,
        previousGroups: List<Group>, pageBoxes: MutableList<SidebarGroup>,
        contentWidth: Int, contentHeight: Int,
        isPortrait: Boolean, recursionLimit: Int, preserveItemOrderStrictly: Boolean
    ): Group? {
        var sidebarPagebox: SidebarGroup? = null
        var bestGroup: Group? = null
        val templates = getAllowedTemplates(section, previousGroups)

        // Allow for the injection of pageboxes at any point in the current section
        val pageNumber = previousGroups.size
        val it = pageBoxes.iterator()
        var isEduPage = false
        // Only the first pagebox that is due (its pageIndex is at or before this page) and shown
        // inline is taken. A non-edu pagebox is taken only if it has items. An edu pagebox takes
        // the whole page instead of competing with templates.
        while (sidebarPagebox == null && it.hasNext()) {
            val pageBox = it.next()
            val renderHints = pageBox.pageboxHints
            if (renderHints != null && renderHints.pageIndex <= pageNumber && pageBox.showInline) {
                isEduPage = SidebarGroup.RenderHints.EDU_MODULES.contains(renderHints.type)
                if (pageBox.hasItems() || isEduPage) {
                    sidebarPagebox = pageBox
                }
            }
        }
        if (sidebarPagebox != null && isEduPage) {
            bestGroup = Group(section, sidebarPagebox)
        } else {
            // Penalties for sharing template types with recent pages, starting with the most recent one.
            val penalties =
                if (FlipboardManager.instance.isTabletMode) intArrayOf(
                    500,
                    100,
                    120,
                    400,
                    10
                ) else intArrayOf(50, 15, 5, 5)

            // For each possible template, try it out to see how far we get filling items into areas.
            for (template in templates) {
                if (template.numberOfItems > items.size) {
                    logger.d("Can't try ${template.name}, not enough items")
                    continue
                }
                // Skip templates that were used too recently for their maximum frequency
                if (template.maxFrequency > 0f) {
                    // Lookback spans ceil(1 / maxFrequency) pages, capped at one less than the
                    // number of preceding pages. For example, maxFrequency 0.25 gives 4, so with
                    // 10 preceding pages indices 9 down to 7 are checked. The downTo range starts
                    // at firstIndex + 1, so it holds one fewer page than lookbackCount. With one
                    // or zero preceding pages the range is empty and nothing is excluded.
                    val lookbackCount = min(ceil(1f / template.maxFrequency).toInt(), previousGroups.size - 1)
                    val firstIndex = previousGroups.size - lookbackCount
                    val recentGroups = (previousGroups.size - 1 downTo firstIndex + 1).map { previousGroups[it] }
                    if (recentGroups.any { it.template === template }) {
                        logger.d("Can't try ${template.name}, it was excluded because it was overused")
                        continue
                    }
                }
                val group = Group(
                    section, template, items, sidebarPagebox, isPortrait,
                    contentWidth, contentHeight, preserveItemOrderStrictly
                )
                logger.d("Trying ${template.name} with ${items.size} items left. Initial score is ${group.score}")

                // On phones, favour the fallback template for items with a caption, the longer the caption the more
                if (FlipboardManager.instance.isPhone && group.template == fallbackTemplate && group.items.firstOrNull()?.captionText != null) {
                    // Each caption character adds 100 to the score, so long captions tilt phone
                    // pages toward the fallback template.
                    group.score = group.score + (group.items.firstOrNull()?.captionText?.length ?: 0) * 100
                }

                // Look back to reduce score if similar pages already exist
                var lookback = previousGroups.size - 1
                while (lookback >= 0) {
                    val dumbStory = previousGroups[lookback]
                    val depth = previousGroups.size - lookback
                    // Depth counts from 1 for the most recent page. Scanning stops once depth
                    // reaches the size of the penalty table, so on phones (4 entries) only the
                    // last 3 pages are penalised and penalties[depth - 1] never goes past the
                    // table.
                    if (depth == penalties.size) break

                    for (lookType in template.types) {
                        for (lookTemplateType in dumbStory.template.types) {
                            if (lookType == lookTemplateType) {
                                // The penalty is split across the template's types using integer
                                // division, and it is applied once per matching type pair. For
                                // example, a phone template with 2 types that shares one type with
                                // the last page loses 50 / 2 = 25.
                                group.score = group.score - penalties[depth - 1] / template.types.size
                            }
                        }
                    }
                    lookback--
                }
                // Only one level of look-ahead happens from layoutPage, because the recursive call
                // passes recursionLimit - 1 and the nested call skips this block at 0. The
                // candidate's score then includes the best score available for the next page built
                // from the leftover items.
                if (recursionLimit > 0) {
                    logger.d("Score for ${template.name} without looking ahead: ${group.score}")

                    // Look ahead, and preferring templates that will work together
                    val itemsHelper: MutableList<FeedItem> = ArrayList(items)
                    // The look-ahead works on copies of the items, groups and pageboxes, so trying
                    // a candidate never consumes the caller's items or pageboxes.
                    itemsHelper.removeAll(group.items)

                    val nextPreviousGroups: MutableList<Group> = ArrayList(previousGroups.size + 1)
                    nextPreviousGroups.addAll(previousGroups)
                    nextPreviousGroups.add(group)
                    val nextSidePageBoxes: MutableList<SidebarGroup> = ArrayList(pageBoxes)
                    // A pagebox this candidate already placed is left out of the look-ahead so the
                    // next page does not reuse it.
                    group.pagebox?.let { nextSidePageBoxes.remove(it) }
                    logger.d("Looking ahead $recursionLimit pages")
                    val nextGroup = chooseBestGroup(
                        section, itemsHelper, nextPreviousGroups,
                        nextSidePageBoxes, contentWidth, contentHeight, isPortrait,
                        recursionLimit - 1, preserveItemOrderStrictly
                    )
                    if (nextGroup != null) {
                        group.score = group.score + nextGroup.score
                        logger.d("Score for ${template.name} after looking ahead: ${group.score}")
                    } else {
                        logger.d("Nothing to look ahead to for ${template.name}")
                    }
                }
                // A tie keeps the template tried earlier, so the order of the templates decides
                // between equal scores.
                if (bestGroup == null || bestGroup.score < group.score) {
                    bestGroup = group
                }
            }
        }
        // The chosen pagebox is removed from the caller's list even when the winning group did not
        // use it, so it is offered at most once. The same removal also runs inside look-ahead
        // calls, but on their own copied lists.
        sidebarPagebox?.let{ pageBoxes.remove(it) }
        return bestGroup
    }

    private fun getAllowedTemplates(section: Section, previousGroups: List<Group>): List<SectionPageTemplate> {
        // Activity, bluesky, pixelfed and mastodon sections always use only the backup template.
        if (section.service != "activity" && section.service != "bluesky" &&
            section.service != "pixelfed" && section.service != "mastodon"
        ) {
            val isNytOrFt = section.sourceName == "nytimes" || section.sourceName == "ft"
            // On tablets, NYT and FT sections don't use the fallback template.
            val excludeFallback = isNytOrFt && FlipboardManager.instance.isTabletMode
            return FlipboardManager.instance.pageTemplates
                .filter { template -> previousGroups.isNotEmpty() || template.isAllowedAsFirstPage(isNytOrFt) }
                .filter { template -> !(excludeFallback && template === fallbackTemplate) }
        }
        return listOf(SectionPageTemplates.backupTemplate)
    }

    fun showTemplatePicker(context: Context, onSelected: (String) -> Unit) {
        val templates = mutableListOf<String>().apply{
            add("(Not forced)")
            addAll(FlipboardManager.instance.pageTemplates.map { it.name })
        }
        val names = templates.toTypedArray()

        MaterialAlertDialogBuilder(context)
            .setUpperTitle("Force section template" + "\n(applies until app killed)")
            .setItems(names) { _: DialogInterface?, position: Int ->
                val selectedTemplate = names[position]
                // The forced template lasts only for the life of the process, since it is held in
                // this object.
                forcedTemplate = if (selectedTemplate == "(Not forced)") null else FlipboardManager.instance
                    .findPageTemplate(selectedTemplate)
                onSelected(selectedTemplate)

            }
            .show()
    }

    private val portraitMode:Boolean get() = FlipboardManager.instance.resources.configuration.orientation == ORIENTATION_PORTRAIT
}
