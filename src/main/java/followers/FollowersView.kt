/*
 * Builds and owns a RecyclerView of a user's followers, loading them page by page. followers backs
 * the adapter and only grows. loadMore runs from init and whenever a scroll shows the last row,
 * and the loading, hasMore and userId checks decide whether a request goes out. Each page's key is
 * kept for the next request. The subscription is bound to the view. Rows open the tapped user's
 * profile and carry a follow button, except on the reader's own row.
 */
package followers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.math.observeOnMain
import app.math.subscribeOnIo
import app.rx.ApiSubscriber
import app.rx.bindTo
import flipboard.core.R
import flipboard.gui.FollowButton
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * The followers of a user (the profile's followers sheet): one row each with avatar, name and a
 * follow button; tapping a row opens that user's profile. Pages are loaded as the list is
 * scrolled to its end.
 */
class FollowersView(context: Context, private val userId: String?) {
    /**
     * Append-only, so the positions given to notifyItemRangeInserted stay valid.
     */
    private val followers = mutableListOf<FeedSectionLink>()
    /**
     * Null for the first page. After that it holds the key from the last response.
     */
    private var nextPageKey: String? = null
    /**
     * Prevents overlapping requests. It is cleared in doFinally after either success or error.
     */
    private var loading = false
    /**
     * Becomes false once a page has no key or no items, or after an error. No request is made
     * after that, and there is no retry.
     */
    private var hasMore = true
    private val adapter = FollowersAdapter()
    private val layoutManager = LinearLayoutManager(context)

    val view: RecyclerView = RecyclerView(context).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutManager = this@FollowersView.layoutManager
        adapter = this@FollowersView.adapter
        addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // On an empty list the threshold is -1 and findLastVisibleItemPosition also gives
                // -1 (NO_POSITION), so any scroll asks for more. loadMore's checks keep this to
                // one request at a time.
                if (this@FollowersView.layoutManager.findLastVisibleItemPosition() >= followers.size - 1) {
                    loadMore()
                }
            }
        })
    }

    init {
        // The first page is requested at construction. A null userId means nothing ever loads.
        loadMore()
    }

    private fun loadMore() {
        if (loading || !hasMore || userId == null) {
            return
        }
        loading = true
        // A null page key asks for the first page. Callbacks come after observeOnMain, so the list
        // and the adapter are changed where that scheduler delivers.
        FlipboardManager.instance.contentService.api().getFollowers(userId, nextPageKey)
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext { result ->
                val start = followers.size
                // A null item list counts as an empty page. The start position is taken before
                // addAll. Example: 20 rows plus a page of 15 inserts 15 rows at position 20.
                val items = result.items ?: emptyList()
                followers.addAll(items)
                nextPageKey = result.pageKey
                // Paging needs both a key and a non-empty page. An empty page with a key still
                // stops loading.
                hasMore = result.pageKey != null && items.isNotEmpty()
                adapter.notifyItemRangeInserted(start, items.size)
            }
            .doOnError { hasMore = false }
            .doFinally { loading = false }
            .bindTo(view)
            .subscribe(ApiSubscriber())
    }

    private inner class FollowerHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.user_row, parent, false)) {
        /**
         * Each id must exist in user_row, or !! throws when the holder is created.
         */
        private val avatarView: ImageView = itemView.findViewById<ImageView>(R.id.avatar_image)!!
        private val titleView: TextView = itemView.findViewById<TextView>(R.id.title)!!
        private val descriptionView: TextView = itemView.findViewById<TextView>(R.id.description)!!
        private val followButton: FollowButton = itemView.findViewById<FollowButton>(R.id.follow_button)!!
        /**
         * Set by bind. A tap before the first bind opens nothing.
         */
        private var link: FeedSectionLink? = null

        init {
            followButton.setInverted(false)
            followButton.from = "followers"
            // Opens the bound user's section with "followers" as the navigation source.
            itemView.setOnClickListener { view ->
                link?.let { SectionLauncher.fromFeedLink(it).launchSection(view.context, "followers") }
            }
        }

        fun bind(user: FeedSectionLink) {
            link = user
            titleView.text = user.title
            // Example: username "ann" shows "@ann". With no username the description is shown, and
            // the line is hidden when that is null or empty.
            val handle = user.username?.let { "@$it" } ?: user.description
            descriptionView.text = handle
            descriptionView.visibility = if (handle.isNullOrEmpty()) View.GONE else View.VISIBLE
            ImageLoader.with(itemView.context).circleCrop().placeholder(R.drawable.avatar_default).load(user.getImage()).into(avatarView)
            // No follow button on one's own row.
            if (user.userID != null && user.userID == FlipboardManager.instance.user.uid) {
                followButton.visibility = View.GONE
            } else {
                followButton.visibility = View.VISIBLE
                // A row whose link has no userID also gets a button. Each bind gives the button a
                // new Section built from the link.
                followButton.setSection(Section(user))
            }
        }
    }

    private inner class FollowersAdapter : RecyclerView.Adapter<FollowerHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = FollowerHolder(parent)

        override fun onBindViewHolder(holder: FollowerHolder, position: Int) {
            holder.bind(followers[position])
        }

        override fun getItemCount() = followers.size
    }
}
