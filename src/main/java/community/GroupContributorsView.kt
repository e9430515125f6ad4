/*
 * Builds a group's contributors panel: title, a description line with the member count, and a
 * tabbed pager of members and experts. Construction inflates the layout, subscribes to the
 * section's sidebar groups to fill the description, then wires the pager to the tabs and, when the
 * author has a join target, requests the first page of each list. Later pages load when a list's
 * last row binds, using the page key from the previous response. An AtomicBoolean per list keeps
 * at most one request per list in flight.
 */
package community

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.math.StringFormatter
import app.math.observeOnMain
import app.math.subscribeOnIo
import com.google.android.material.tabs.TabLayout
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.community.GroupMemberViewPager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.rx.ApiSubscriber
import app.rx.bind
import java.util.concurrent.atomic.AtomicBoolean

class GroupContributorsView(
        private val activity: FlipboardActivity,
        private val section: Section
) {
    /**
     * Inflated with a null parent, so root layout params are not applied; the caller gets the view
     * from getView.
     */
    private val view = LayoutInflater.from(activity).inflate(R.layout.community_group_contributors, null)
    /**
     * The non-null assertions throw during construction if the layout lacks any of these ids.
     */
    private val titleView: TextView = view.findViewById<TextView>(R.id.community_group_contributors_title)!!
    private val descriptionView: TextView = view.findViewById<TextView>(R.id.community_group_contributors_description)!!
    private val tabLayout: TabLayout = view.findViewById<TabLayout>(R.id.community_group_contributors_tab)!!
    private val viewPager: GroupMemberViewPager = view.findViewById<GroupMemberViewPager>(R.id.community_group_contributors_view_pager)!!
    private val pagerAdapter = CommunityContributorsPagerAdapter(activity, section)

    /**
     * Null means the first page; after each response it holds the key returned, and a null key
     * there stops further loads from the bottom-reached listener.
     */
    private var membersPageKey: String? = null
    private var expertsPageKey: String? = null

    private val membersLoading = AtomicBoolean(false)
    private val expertsLoading = AtomicBoolean(false)

    init {
        // Swiping is disabled in tablet mode, leaving the tabs as the way to change pages.
        viewPager.setDisableSwipe(FlipboardManager.instance.isTabletMode)

        titleView.text = section.displayTitle

        section.sidebarGroups
            // Keep only magazine groups that are rendered in the sidebar and have items
            .map { sidebarGroups ->
                sidebarGroups.filter { sidebarGroup ->
                    sidebarGroup.usageType == "magazines"
                            && sidebarGroup.renderHints.filter { renderHint -> renderHint.type == "sidebar" }.let { renderHints ->
                        renderHints.isNotEmpty() && sidebarGroup.items != null
                    }
                }
            }
            .bind(view)
            .observeOnMain()
            .doOnNext {
                // The first magazine group that carries metrics supplies the member count.
                val contributorSidebarGroup = it.find { sidebarGroup -> sidebarGroup.metrics != null }

                // A missing group, metric or raw value gives 0, which leaves only the author
                // description.
                val memberCount = contributorSidebarGroup?.metrics?.find { metrics -> metrics.type == "contributors" }?.raw ?: 0

                val displayString = StringBuilder()
                // E.g. a raw count of 12 yields the formatted people string, the inline separator,
                // then the author description.
                if (memberCount > 0) {
                    val peopleString = StringFormatter.format(activity.resources.getString(R.string.manage_people_magazine_members_plural_format), memberCount)
                    val attributionSeparator = activity.resources.getString(R.string.attribution_inline_activity_separator)
                    displayString.append(peopleString).append(attributionSeparator)
                }
                displayString.append(section.author.authorDescription)
                descriptionView.text = displayString
            }
            .subscribe()

        // The adapter is set before setupWithViewPager so the tabs take their titles from
        // getPageTitle.
        viewPager.adapter = pagerAdapter
        tabLayout.setupWithViewPager(viewPager)

        section.author.joinTarget?.let { joinTarget ->
            loadMembers(joinTarget, membersPageKey)
            // Without a join target nothing loads and both lists stay empty.
            loadExperts(joinTarget, expertsPageKey)
            // The listeners only load when a page key was returned, so a null key ends paging for
            // that list.
            pagerAdapter.setOnMembersBottomReachedListener { membersPageKey?.let { loadMembers(joinTarget, it) } }
            pagerAdapter.setOnExpertsBottomReachedListener { expertsPageKey?.let { loadExperts(joinTarget, it) } }
        }
    }

    fun getView(): View {
        return view
    }

    private fun loadMembers(target: String, pageKey: String?) {
        // compareAndSet lets only one caller start a request; calls made while it is true, such as
        // repeated bottom-reached events, are dropped until doFinally clears the flag on
        // completion or error.
        if (membersLoading.compareAndSet(false, true)) {
            // Requests 50 members per page, starting after the given page key.
            FlipboardManager.instance.contentService.api().getCommunityGroupMembers(target, 50, pageKey)
                .subscribeOnIo()
                .bind(view)
                .observeOnMain()
                .doOnNext {
                    // Rows are appended before the page key is updated for the next request.
                    pagerAdapter.setMembers(it.contributors)
                    membersPageKey = it.pageKey
                }
                .doFinally { membersLoading.set(false) }
                .subscribe(ApiSubscriber())
        }
    }

    /**
     * Mirrors loadMembers, with its own flag and page key so the two lists page independently.
     */
    private fun loadExperts(target: String, pageKey: String?) {
        if (expertsLoading.compareAndSet(false, true)) {
            FlipboardManager.instance.contentService.api().getCommunityGroupExperts(target, 50, pageKey)
                .subscribeOnIo()
                .bind(view)
                .observeOnMain()
                .doOnNext {
                    // Appends this page of experts and stores the key for the next page.
                    pagerAdapter.setExperts(it.contributors)
                    expertsPageKey = it.pageKey
                }
                .doFinally { expertsLoading.set(false) }
                .subscribe(ApiSubscriber())
        }
    }

}
