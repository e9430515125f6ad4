/*
 * Builds a bottom-sheet guide for a section: a header with title, avatar, description, follow and
 * options buttons, above a list of rows whose content depends on what kind of section it is. The
 * constructor picks one branch by section kind, starts asynchronous loads, maps each response into
 * a list of GuideRow values and hands it to the one shared adapter, so the last load to arrive
 * decides what the list shows. A ViewFlipper acts as a stack: the guide sits at index 0, and
 * pickers are pushed above it with pushView and popped all at once by showRootView. Adding or
 * removing a board source goes through editBoardSource, whose success callback redraws the list
 * from the returned board. Nothing appears until show() is called.
 */
package flipboard.gui.section

import app.usage.UsageEvents
import android.view.LayoutInflater
import android.view.View
import android.widget.ViewFlipper
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import boards.BagBoardSourcesPresenter
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.BaseActivity
import flipboard.core.R
import flipboard.gui.SwipeDismissBottomSheetDialog as BottomSheetPopup
import flipboard.gui.ContextMenuPopup as OverflowMenu
import flipboard.gui.board.addBoardMenuItems
import flipboard.gui.board.addMagazineMenuItems
import flipboard.gui.search.SectionSearchPresenter as SourceSearchPresenter
import flipboard.io.SectionStore
import flipboard.model.BoardsResponse
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.SidebarGroup
import flipboard.model.flapresponse.ContentGuideResponse
import flipboard.model.flapresponse.ContributorsResponse
import flipboard.service.Section
import flipboard.service.ServiceManager
import flipboard.toolbox.usage.UsageEvent
import helpers.openContributorsEditor
import app.ads2.buildTopicHeader as toTopicTitle
import menus.SectionMenu
import app.rx.ObserverAdapter
import ads.reporting.inviteContributors
import app.math.StringFormatter.format as formatText
import util.observeOnComputation
import app.math.observeOnMain
import app.math.subscribeOnIo

/**
 * navFrom is passed only to the board source edits in showBoardSources, and every other navigation
 * and menu call passes the literal "fast_section_switcher" instead. onSubsectionSelected is only
 * invoked by topic subsection rows.
 */
class SectionContentGuide(
    internal val activity: BaseActivity,
    section: Section,
    parentSection: Section? = null,
    subsections: List<ValidSectionLink>? = null,
    private val onSubsectionSelected: ((ValidSectionLink) -> Unit)? = null,
    private val navFrom: String = "fast_section_switcher"
) {
    /**
     * Used as a stack of screens: child 0 is the guide and any later children are pickers pushed
     * on top of it.
     */
    private val flipper: ViewFlipper
    /**
     * Because the layout is inflated with the flipper as its parent, inflate attaches it and
     * returns the flipper itself. The header and list lookups therefore search the flipper's
     * subtree.
     */
    private val contentView: View
    internal val headerView: SectionContentGuideHeaderView
    private val contentList: RecyclerView
    private val bottomSheet: BottomSheetPopup
    /**
     * The only adapter for the list. Every branch in init, and every call to showBoardSources,
     * replaces its whole item list.
     */
    internal val adapter: ContentGuideAdapter = ContentGuideAdapter()
    /**
     * This is the parent section when one is given, so header, menus, loads and the usage event
     * all describe the parent rather than the section passed in.
     */
    internal val section: Section

    companion object {
        /**
         * Kept in the companion so it captures no guide state. Callers pass an onSuccess that
         * rebuilds the list from the returned board. That response carries the board version the
         * next edit will send.
         */
        private fun editBoardSource(
            activity: BaseActivity,
            isAdd: Boolean,
            sourceRemoteId: String,
            boardSection: Section,
            boardVersion: Int,
            navFrom: String,
            onSuccess: (BoardsResponse) -> Unit
        ) {
            // The dialog cannot be cancelled, so the user waits for the request. doFinally closes
            // it after either success or error.
            activity.progressDialog().setMessage(R.string.editing_magazine_progress_text).setCancelable(false).show()
            // isAdd chooses between the add and remove endpoints. Both take the board id, the
            // source's remote id and the board version the caller last saw.
            val request = if (isAdd) {
                ServiceManager.getInstance().getFlap().getApi()
                    .updateBoardAddSection(boardSection.getBoardId(), sourceRemoteId, boardVersion)
            } else {
                ServiceManager.getInstance().getFlap().getApi()
                    .removeBoardSection(boardSection.getBoardId(), sourceRemoteId, boardVersion)
            }
            // The chain is run with subscribeOnIo, and its callbacks with observeOnMain. The saved
            // consumer runs onSuccess, and the error consumer handles failures, so the empty
            // ObserverAdapter only starts the request.
            request.subscribeOnIo().observeOnMain()
                .doOnNext(BoardsSavedConsumer(onSuccess, boardSection, navFrom, activity))
                .doOnError(BoardsErrorConsumer(boardSection, navFrom, activity))
                .doFinally { activity.dismissProgressDialog() }
                .subscribe(ObserverAdapter())
        }
    }

    init {
        this.flipper = ViewFlipper(activity)
        this.contentView = LayoutInflater.from(activity).inflate(R.layout.section_content_guide, flipper)
        this.headerView = contentView.findViewById(R.id.section_content_guide_header)
        this.contentList = contentView.findViewById(R.id.section_content_guide_content)
        this.bottomSheet = BottomSheetPopup(activity)
        // Inside init, a bare section means the constructor parameter. That is why every use below
        // is written this.section: it reads the parent whenever one was passed.
        this.section = parentSection ?: section

        contentList.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        contentList.adapter = adapter

        // Topic titles go through toTopicTitle. A null display title stays null on either path.
        headerView.setTitle(
            if (this.section.isTopic()) this.section.getDisplayTitle()?.toTopicTitle()
            else this.section.getDisplayTitle()
        )

        // True only for a magazine whose target the user's magazine list contains and whose author
        // id equals the user's uid. If the lookup returns null, the comparison with true makes
        // this false.
        val isOwnMagazine = this.section.isMagazine() &&
            ServiceManager.getInstance().getUser().findMagazine(this.section.getMeta().magazineTarget)
                ?.let { ServiceManager.getInstance().getUser().uid == it.author.userid } == true
        headerView.bindFollowButton(this.section) {
            bottomSheet.dismiss()
        }
        // The button is hidden for any dynamic feed. Otherwise it is shown when the section has
        // options, is the user's own magazine, or is not yet in SectionStore.
        headerView.setOptionsButtonVisibility(
            !this.section.getMeta().dynamicFeed && (
                this.section.hasOptions() ||
                isOwnMagazine ||
                !SectionStore.isStored(this.section)
            )
        )

        // The menu is rebuilt on each tap. Because && binds tighter than ||, boards always get the
        // board items, while topics get them only when followable and the user is not read-only.
        // Magazines get magazine items otherwise, and the general section items are always added
        // last. Every item's callback dismisses the sheet.
        headerView.onOptionsClick = { optionsButton ->
            val menu = OverflowMenu(activity, optionsButton)
            if (!ServiceManager.getInstance().getUser().isReadOnly() && this.section.isTopic() && this.section.isFollowable() || this.section.isBoard()) {
                addBoardMenuItems(
                    menu, activity, this.section,
                    UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher"
                ) { bottomSheet.dismiss() }
            } else if (this.section.isMagazine()) {
                addMagazineMenuItems(
                    menu, activity, this.section,
                    UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher"
                ) { bottomSheet.dismiss() }
            }
            SectionMenu.addSectionItems(
                menu, activity, this.section, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher", true,
                false
            ) { bottomSheet.dismiss() }
            menu.show()
        }

        // The account may be null. Then the avatar URL and the name in the byline are null too.
        val user = ServiceManager.getInstance().getUser()
        val account = user.getAccount("flipboard")
        // Bags are checked before boards, so a section that reports both takes the bag path, with
        // the editable source list.
        if (this.section.isBag()) {
            headerView.setAvatarUrl(
                SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                account?.getProfileImageUrl(),
                formatText(activity.getString(R.string.toc_magazine_byline), account?.name)
            )
            // The first board result supplies the description, which may be null. The same
            // response then fills the source list through showBoardSources.
            ServiceManager.getInstance().getFlap().getBoard(this.section)
                .subscribeOnIo()
                .observeOnMain()
                .doOnNext { boardsResponse: BoardsResponse ->
                    headerView.setDescription(boardsResponse.results.firstOrNull()?.description)
                    showBoardSources(boardsResponse)
                }
                .subscribe(ObserverAdapter())
        } else if (this.section.isBoard()) {
            headerView.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)

            ServiceManager.getInstance().getFlap().getBoard(this.section)
                .subscribeOnIo()
                .observeOnMain()
                .doOnNext { response: BoardsResponse ->
                    val list = response.results.first().subsections.take(3)
                    // Uses at most three subsection titles. For example, subsections A, B, C, D
                    // become [A, B, C] and use the three-topic format. Two pick the two-topic
                    // format, and zero or one fall back to the section's own title.
                    val description = when (list.size) {
                        2 -> formatText(
                            activity.resources.getString(R.string.stories_about_2_topics_and_more_html_format),
                            list[0].title, list[1].title
                        )
                        3 -> formatText(
                            activity.resources.getString(R.string.stories_about_3_topics_and_more_html_format),
                            list[0].title, list[1].title, list[2].title
                        )
                        else -> formatText(
                            activity.resources.getString(R.string.stories_about_1_topic_and_more_html_format),
                            this.section.getDisplayTitle()
                        )
                    }
                    // The format strings hold HTML, so the formatted text is parsed into styled
                    // text before it is shown.
                    headerView.setDescription(HtmlCompat.fromHtml(description, 0, null, null))
                }
                .subscribe(ObserverAdapter())

            // The rows are built off the main thread. Each group adds a header row and then one
            // row per section. For example, a group of two sections and a group of one give five
            // rows: header, item, item, header, item.
            val guideItems = ServiceManager.getInstance().getFlap().getApi().getContentGuide(this.section.getRemoteId())
                .subscribeOnIo()
                .observeOnComputation()
                .map { contentGuideResponse: ContentGuideResponse ->
                    val m = mutableListOf<GuideRow>()
                    for (group in contentGuideResponse.groups) {
                        m.add(GuideHeaderRow(group.title))
                        m.addAll(group.sections.map { item ->
                            val isProfile = item.feedType == "profile"
                            // Profiles get the default avatar placeholder and are marked as remote
                            // images, while other feeds use a gray box. Tapping a row with no
                            // remoteid does nothing.
                            GuideItemRow(
                                item.title,
                                item.description,
                                item.service,
                                item.image,
                                drawableResId = if (isProfile) R.drawable.avatar_default else R.drawable.light_gray_box,
                                isRemoteImage = isProfile,
                                onClick = {
                                    item.remoteid?.let { remoteId ->
                                        FeedNavigator.forRemoteId(
                                            remoteId, item.feedType, item.title, item.service, item.image?.smallURL
                                        ).open(activity, "fast_section_switcher")
                                    }
                                }
                            )
                        })
                    }
                    m
                }
            guideItems.observeOnMain().doOnNext { itemList: List<GuideRow> ->
                adapter.setItems(itemList)
                adapter.refresh()
            }.subscribe(ObserverAdapter())
        } else if (this.section.isMagazine()) {
            // An owner's own magazine shows the account's picture and name. Any other magazine
            // shows the profile link image and the author's display name.
            if (this.section.isOwnedBy(user)) {
                headerView.setAvatarUrl(
                    SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                    account?.getProfileImageUrl(),
                    formatText(activity.getString(R.string.toc_magazine_byline), account?.name)
                )
            } else {
                headerView.setAvatar(
                    SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                    this.section.getMeta().profileSectionLink?.image,
                    formatText(activity.getString(R.string.toc_magazine_byline), this.section.getAuthorDisplayName())
                )
            }
            val description = this.section.getTocSection().description
            val socialActivityId = this.section.getRootItem()?.socialActivityId
            if (socialActivityId != null) {
                // Finds the "follower" metric in the commentary result. With count text C and
                // description D the result is C + separator + D; with a blank D it is just C; with
                // no follower metric it is D. The result is shown through post, which queues the
                // update on the header view's UI thread.
                ServiceManager.getInstance().fetchCommentary(listOf(socialActivityId)) { result: CommentaryResult<FeedItem> ->
                    val interactionCount = result.profileMetrics?.firstOrNull { it.type == "follower" }?.let { followerMetric ->
                        formatMetric(activity, followerMetric)
                    }
                    val profileDescription = if (interactionCount != null) {
                        if (description.isNullOrBlank()) {
                            interactionCount
                        } else {
                            interactionCount + activity.getString(R.string.attribution_inline_activity_separator) + description
                        }
                    } else description

                    headerView.post {
                        headerView.setDescription(profileDescription)
                    }
                }
            } else {
                headerView.setDescription(description)
            }

            // Row order is: contributors header, then the add-contributors action, then one row
            // per contributor, then the sidebar group rows added by the flatMap below.
            val contributorItems = ServiceManager.getInstance().getFlap().getApi().magazineContributors(this.section.getRemoteId())
                .subscribeOnIo()
                .observeOnComputation()
                .map { contributorsResponse: ContributorsResponse ->
                    val m = mutableListOf<GuideRow>()
                    val canEditMagazine = this.section.isOwnedBy(ServiceManager.getInstance().getUser())
                    // A header appears only when there are contributors, and it carries an edit
                    // button that opens the contributors editor only when the user owns the
                    // magazine.
                    if (contributorsResponse.contributors.isNotEmpty()) {
                        val contributorsHeader = if (canEditMagazine) {
                            GuideHeaderRow(
                                activity.getString(R.string.contributors_header),
                                activity.getString(R.string.edit_button)
                            ) { openContributorsEditor(activity, this.section.getRemoteId(), "fast_section_switcher") }
                        } else {
                            GuideHeaderRow(activity.getString(R.string.contributors_header))
                        }
                        m.add(contributorsHeader)
                    }

                    // Reads as owner || (contributor && inviting allowed). A contributor who is
                    // not the owner sees the invite action only when the magazine allows
                    // contributors to invite others.
                    if (canEditMagazine ||
                        this.section.getMeta().magazineTarget?.let {
                            ServiceManager.getInstance().getUser().isContributor(it)
                        } == true &&
                        this.section.getMeta().magazineContributorsCanInviteOthers
                    ) {
                        GuideActionRow(
                            activity.getString(R.string.add_contributors_title),
                            activity.getString(R.string.add_contributors_row_description),
                            R.drawable.ic_add_source
                        ) { inviteContributors(activity, this.section, null, "fast_section_switcher") }.let(m::add)
                    }

                    m.addAll(contributorsResponse.contributors.map { commentary ->
                        val name = commentary.authorDisplayName
                        // Falls back to the username when the author has no description. The
                        // avatar URL comes from authorImageUrl, given the image and the service.
                        val authorDescription = commentary.authorDescription ?: commentary.authorUsername
                        val imageUrl = authorImageUrl(commentary.authorImage, commentary.service)
                        GuideItemRow(
                            name,
                            authorDescription,
                            image = Image(originalURL = imageUrl),
                            drawableResId = R.drawable.avatar_default,
                            isRemoteImage = true,
                            onClick = {
                                // The magazine owner links to the magazine's profile, other contributors to their own
                                val profileSectionLink = if (commentary.type == "owner") {
                                    // If the chosen link is null, tapping the row does nothing.
                                    this.section.getMeta().profileSectionLink
                                } else {
                                    commentary.sectionLinks.firstOrNull()
                                }
                                if (profileSectionLink != null) {
                                    FeedNavigator.forSectionLink(profileSectionLink).open(activity, "fast_section_switcher")
                                }
                            }
                        )
                    })
                    m
                }
                // Append the section's sidebar groups after the contributor rows
                .flatMap { itemList: MutableList<GuideRow> ->
                    this.section.getSidebarGroups().observeOnComputation().map(SidebarGroupsMapper(this, itemList))
                }

            contributorItems.observeOnMain().doOnNext { itemList: List<GuideRow> ->
                adapter.setItems(itemList)
                adapter.refresh()
            }.subscribe(ObserverAdapter())
        } else if (this.section.isTopic()) {
            headerView.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)

            // An absent follower metric becomes an empty string, which clears the description
            // rather than leaving it stale.
            val followerCount = this.section.getMetric("follower")
                .map { optionalMetric ->
                    optionalMetric.get()?.let { formatMetric(activity, it) }.orEmpty()
                }
            followerCount.observeOnMain().doOnNext { followersCountString: String ->
                headerView.setDescription(followersCountString)
            }.subscribe(ObserverAdapter())

            // Subsection rows appear only when both a parent and a subsection list were given.
            // Otherwise a topic shows an empty list.
            if (parentSection != null && subsections != null) {
                val list = subsections.map { link ->
                    GuideItemRow(
                        link.title,
                        null,
                        link.service,
                        imageUrl = link.imageUrl,
                        drawableResId = R.drawable.light_gray_box,
                        isRemoteImage = false,
                        onClick = {
                            onSubsectionSelected?.invoke(link)
                            bottomSheet.dismiss()
                        }
                    )
                }

                adapter.setItems(list)
                adapter.refresh()
            }
        } else if (this.section.isProfile()) {
            // Profiles show a large avatar above the title and no byline.
            val profileSectionLink = this.section.getMeta().profileSectionLink
            headerView.setAvatar(
                SectionContentGuideHeaderView.AvatarDisplayType.LARGE_TOP,
                profileSectionLink?.image
            )

            val followerDescription = this.section.getMetric("follower").map(ActivityAttributionMapper(profileSectionLink, this))
            followerDescription.observeOnMain().doOnNext { description: String ->
                headerView.setDescription(description)
            }.subscribe(ObserverAdapter())

            val sidebarItems = this.section.getSidebarGroups().observeOnComputation().map { sidebarGroups: List<SidebarGroup> ->
                val m = mutableListOf<GuideRow>()
                addSidebarGroupRows(m, sidebarGroups)
                m
            }
            sidebarItems.observeOnMain().doOnNext { itemList: List<GuideRow> ->
                adapter.setItems(itemList)
                adapter.refresh()
            }.subscribe(ObserverAdapter())
        } else {
            // Inside headerView.run, this is the header view, so the guide's section is copied to
            // a local first. The qualified this@SectionContentGuide below reaches the same value.
            val section = this.section
            headerView.run {

                // A profile link gives a small avatar with a byline made from the link's title.
                // Without one, the avatar is hidden.
                section.getMeta().profileSectionLink?.let {
                    setAvatar(
                        SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE, it.image,
                        formatText(activity.getString(R.string.toc_magazine_byline), it.title)
                    )
                } ?: setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)
                setDescription(this@SectionContentGuide.section.getTocSection().description)
            }

            val sidebarItems = this.section.getSidebarGroups().observeOnComputation().map { sidebarGroups: List<SidebarGroup> ->
                val m = mutableListOf<GuideRow>()
                addSidebarGroupRows(m, sidebarGroups)
                m
            }
            sidebarItems.observeOnMain().doOnNext { itemList: List<GuideRow> ->
                adapter.setItems(itemList)
                adapter.refresh()
            }.subscribe(ObserverAdapter())
        }
    }

    /** Appends the rows of [sidebarGroups] to [items]; see [addSidebarGroupRows]. */
    internal fun addSidebarItems(items: MutableList<ViewTypedItem>, sidebarGroups: List<SidebarGroup>) {
        addSidebarGroupRows(items, sidebarGroups)
    }

    /**
     * Items without a remoteid are dropped, and a group left empty adds nothing, not even its
     * header. For example, three items with one null remoteid give a header and two rows. When
     * viewing someone else's magazine, groups with usageType "magazines" get their title wrapped
     * in the "magazines by" format.
     */
    internal fun addSidebarGroupRows(itemList: MutableList<GuideRow>, sidebarGroups: List<SidebarGroup>) {
        for (sidebarGroup in sidebarGroups) {
            val remoteItems = sidebarGroup.items.filter { it?.remoteid != null }
            if (remoteItems.isNotEmpty()) {
                val title =
                    if (section.isMagazine() && !section.isOwnedBy(ServiceManager.getInstance().getUser()) && sidebarGroup.usageType == "magazines") {
                        formatText(activity.getString(R.string.magazines_by_format), sidebarGroup.title)
                    } else {
                        sidebarGroup.title
                    }
                itemList.add(GuideHeaderRow(title))

                // These rows always use the gray box placeholder and are never marked as remote
                // images, even for profiles, unlike the content guide rows.
                val rows = remoteItems.map { item ->
                    GuideItemRow(
                        item.title,
                        item.description,
                        image = item.image,
                        drawableResId = R.drawable.light_gray_box,
                        isRemoteImage = false,
                        onClick = {
                            item.remoteid?.let { remoteId ->
                                FeedNavigator.forRemoteId(
                                    remoteId, item.feedType, item.title, item.service, item.image?.smallURL
                                ).open(activity, "fast_section_switcher")
                            }
                        }
                    )
                }
                itemList.addAll(rows)
            }
        }
    }

    // Lists the board's sources with an entry to add more and a button to remove each one
    internal fun showBoardSources(response: BoardsResponse) {
        val tocSection = response.results.firstOrNull()
        val newList = mutableListOf<GuideRow>()

        if (tocSection != null) {
            val sections = tocSection.subsections

            newList.add(
                GuideActionRow(
                    activity.getString(R.string.add_sources_row_title),
                    activity.getString(R.string.add_sources_row_description),
                    R.drawable.ic_add_source
                ) {
                    // Opens the source picker as a second screen and expands the sheet. Choosing
                    // sources returns to the guide and adds only the first selected source.
                    pushView(
                        BagBoardSourcesPresenter(
                            activity,
                            { selectedSources ->
                                showRootView()
                                editBoardSource(
                                    activity, true, selectedSources.first().remoteId, section, tocSection.version, navFrom
                                ) { showBoardSources(it) }
                            },
                            { sections.any { it.remoteid == getRemoteId() } },
                            {
                                // Opens search as a third screen. Picking a result pops back to
                                // the guide and adds that section to the board.
                                pushView(
                                    SourceSearchPresenter(activity, null, true) { selectedSection ->
                                        showRootView()
                                        editBoardSource(
                                            activity, true, selectedSection.getRemoteId(), section, tocSection.version, navFrom
                                        ) { showBoardSources(it) }
                                    }.view
                                )
                            }
                        ).getView(),
                        true
                    )
                }
            )

            if (sections.isNotEmpty()) {
                newList.add(GuideHeaderRow(activity.getString(R.string.source_magazines_title)))

                newList.addAll(
                    sections.map { topicInfo ->
                        val isProfile = topicInfo.feedType == "profile"
                        // Resolves each source into a Section so the row can show its author and
                        // an image. The image falls back from the tile image to the table of
                        // contents image to the top item's image.
                        val infoSection: Section = ServiceManager.getInstance().getUser()
                            .getSectionById(
                                topicInfo.remoteid,
                                topicInfo.feedType,
                                topicInfo.title,
                                topicInfo.service,
                                null,
                                false
                            )
                        // The main tap opens the source's feed. The trailing dismiss icon removes
                        // the source from the board and redraws the list from the new response.
                        GuideItemRow(
                            topicInfo.title,
                            infoSection.getAuthorDisplayName(),
                            image = infoSection.getTileImage() ?: infoSection.getTocSection().image ?: infoSection.getTopItem()?.availableImage,
                            drawableResId = if (isProfile) R.drawable.avatar_default else R.drawable.light_gray_box,
                            isRemoteImage = isProfile,
                            onClick = {
                                FeedNavigator.forSection(infoSection).open(activity, "fast_section_switcher")
                            },
                            trailingIcon = R.drawable.dismiss,
                            trailingContentColor = R.attr.buttonReducedContrast,
                            onTrailingClick = {
                                editBoardSource(
                                    activity, false, topicInfo.remoteid, section, tocSection.version, navFrom
                                ) { showBoardSources(it) }
                            }
                        )
                    }
                )
            }
        }

        adapter.setItems(newList)
        adapter.refresh()
    }

    /**
     * Sets the reverse slide animations before switching to child 0, then removes every child
     * above it. For example, with guide, picker and search stacked, it shows index 0 and then
     * removes indices 2 and 1.
     */
    private fun showRootView() {
        flipper.setInAnimation(activity, R.anim.slide_in_from_start)
        flipper.setOutAnimation(activity, R.anim.slide_out_to_end)
        flipper.displayedChild = 0
        while (flipper.childCount > 1) {
            flipper.removeViewAt(flipper.childCount - 1)
        }
    }

    /**
     * The new view is always added last, so incrementing the displayed index moves exactly onto
     * it. For example, one child showing index 0 becomes two children showing index 1.
     */
    private fun pushView(view: View, expandSheet: Boolean = false) {
        flipper.addView(view)
        flipper.setInAnimation(activity, R.anim.slide_in_from_end)
        flipper.setOutAnimation(activity, R.anim.slide_out_to_start)
        flipper.displayedChild++
        if (expandSheet) {
            // 3 expands the sheet fully
            bottomSheet.behavior.setState(3)
        }
    }

    /**
     * The flipper becomes the sheet's content here, so the guide is visible only after this call.
     * Each call also logs a tap usage event for the section.
     */
    fun show() {
        bottomSheet.setContentView(flipper)
        bottomSheet.setDismissWithAnimation(true)
        bottomSheet.setCanceledOnTouchOutside(true)
        bottomSheet.show()
        UsageEvents.create(
            UsageEvent.EventCategory.section,
            UsageEvent.EventAction.tap_fast_section_switcher,
            section
        ).submit()
    }
}
