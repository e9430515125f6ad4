/*
 * Backs a two-page pager of vertical contributor lists, page 0 for all members and page 1 for
 * experts, each fed by its own ContributorListAdapter. Both RecyclerViews are built once and
 * handed back on every instantiateItem, so pages are attached and detached rather than recreated.
 * Callers push data through setMembers and setExperts, which append to the existing rows, and
 * register bottom-reached callbacks that the list adapters fire when their last row binds.
 */
package community

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import flipboard.core.R
import flipboard.model.Commentary
import flipboard.service.Section

class CommunityContributorsPagerAdapter(private val context: Context,
                                        private val section: Section) : PagerAdapter() {
    private val expertsAdapter: ContributorListAdapter = ContributorListAdapter(context, "experts", section)
    private val membersAdapter: ContributorListAdapter = ContributorListAdapter(context, "members", section)
    /**
     * Created eagerly and reused for the life of the adapter; destroyItem must detach it before
     * instantiateItem adds it again, since a View can have only one parent.
     */
    private val membersList: RecyclerView = RecyclerView(context).apply {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        adapter = membersAdapter
    }
    private val expertsList: RecyclerView = RecyclerView(context).apply {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        adapter = expertsAdapter
    }

    fun setExperts(experts: List<Commentary>) {
        expertsAdapter.addContributors(experts)
    }

    fun setMembers(members: List<Commentary>) {
        membersAdapter.addContributors(members)
    }

    fun setOnExpertsBottomReachedListener(onExpertsBottomReached: () -> Unit) {
        expertsAdapter.setOnBottomReachedListener(onExpertsBottomReached)
    }

    fun setOnMembersBottomReachedListener(onMembersBottomReached: () -> Unit) {
        membersAdapter.setOnBottomReachedListener(onMembersBottomReached)
    }

    override fun getCount(): Int {
        return 2//Experts and all members
    }

    /**
     * Position 0 maps to members and any other position to experts; this must stay in step with
     * the mapping in instantiateItem.
     */
    override fun getPageTitle(position: Int): CharSequence {
        return if (position == 0) context.getString(R.string.community_group_all_members)
        else context.getString(R.string.community_group_experts)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The page view itself is returned as the key object, which is what makes the identity
        // check in isViewFromObject work.
        val view = if (position == 0) membersList else expertsList
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun isViewFromObject(view: View,
                                  `object`: Any): Boolean {
        return view === `object`
    }
}
