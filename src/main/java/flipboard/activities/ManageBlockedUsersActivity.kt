/*
 * Shows the user's blocked accounts from the "flipboard" and "activity" services and lets each row
 * be toggled between blocked and unblocked, applying unblocks only when the screen closes.
 * onCreate requests both block lists, joins them and submits them as BlockedUser rows, each
 * starting as still blocked. The adapter's list holds those mutable BlockedUser objects, and row
 * taps flip their isChecked flag in place. When the activity is finishing, onPause reads the same
 * objects, picks the unchecked ones and sends one unblock request per service. An empty list shows
 * the empty-state view instead.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.Popover
import flipboard.gui.section.AttributionBadgeView
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader
import app.rx.ApiSubscriber
import app.rx.bindTo
import app.math.subscribeOnIo
import app.math.observeOnMain
import app.ads2.setTextWithDrawable
import app.feed.text.UiUtils

class ManageBlockedUsersActivity : FlipboardActivity() {

    private lateinit var blockAdapter: BlockAdapter

    override fun getAnalyticsName() = "manage_blocked_users"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_blocked_users)

        toolbar.setTitle(getText(R.string.blocked_people))

        val emptyView = initEmptyState()
        emptyView.setViewVisible(false)

        subscriptions.clear()
        // The callback receives whether the applied list is empty, so the empty view appears only
        // after data has loaded and come back with no rows.
        blockAdapter = BlockAdapter { empty ->
            emptyView.setViewVisible(empty)
        }
        findViewById<RecyclerView>(R.id.blocked_list).adapter = blockAdapter

        // zipWith runs the combining block only after both requests have emitted, so a failure of
        // either request leaves the list unpopulated.
        FlipboardManager.instance.contentService.userService.getBlockedUsers("flipboard")
            .bindTo(this)
            .observeOnMain()
            .subscribeOnIo()
            .zipWith(FlipboardManager.instance.contentService.userService.getBlockedUsers("activity")
                .bindTo(this)
                .observeOnMain()
                .subscribeOnIo(), { flipboardBlocksResponse, meldeTorBlocksResponse ->
                    // all blocked users
                    (flipboardBlocksResponse.items + meldeTorBlocksResponse.items)
                        .map {
                            // Every row starts checked, meaning still blocked; only rows toggled
                            // off later are unblocked.
                            BlockedUser(it)
                        }
                        .let {
                            // For example, two flipboard blocks and one activity block give a
                            // three-row list; two empty responses give an empty list, which makes
                            // onCurrentListChanged show the empty view.
                            blockAdapter.submitList(it)
                        }

                    finishLoading()
                }
            )
            .subscribe(ApiSubscriber())
    }

    private fun initEmptyState(): View {
        findViewById<TextView>(R.id.mute_list_empty_title).setText(R.string.block_list_empty_title)
        // The overflow icon is tinted to the theme's primary text colour before being passed with
        // the '⋮' character.
        findViewById<TextView>(R.id.mute_list_empty_message).setTextWithDrawable(
            getString(R.string.block_list_empty_message),
            UiUtils.tintDrawable(
                UiUtils.getDrawableNonNull(this, R.drawable.ic_more_vert),
                UiUtils.resolveThemeColor(
                    this,
                    R.attr.textPrimary
                )
            ), '⋮'
        )

        findViewById<View>(R.id.mute_list_empty_info).setOnClickListener {
            showBlockTooltip(this, it)
        }

        // The root is returned so onCreate can hide or show the whole empty state as one view.
        return findViewById(R.id.mute_list_empty_root)

    }

    override fun onPause() {
        super.onPause()

        // users whose block was toggled off are unblocked when the screen closes
        if (isFinishing) {
            unblockSelectedUsers()
        }
    }

    private fun unblockSelectedUsers() {
        // Unchecked rows are those the user toggled off; with three rows and one toggled off, only
        // that user's ID is sent.
        val unchecked = blockAdapter.currentList.filter { item -> !item.isChecked }

        // Users are grouped by service because each unblock request names one service; rows with
        // any other service value are never sent.
        val flipboardUids = unchecked.filter { item -> item.link.service == "flipboard" }
        if (flipboardUids.isNotEmpty()) {
            FlipboardManager.instance.contentService.userService.unblockUsers(flipboardUids.map { it.link.userID }, "flipboard")
                    .observeOnMain()
                    .subscribeOnIo()
                    .doOnError {
                        // A failed request shows a short toast; nothing is retried.
                        UiUtils.showShortToastRes(this@ManageBlockedUsersActivity, R.string.compose_upload_failed_title)
                    }
                    .subscribe(ApiSubscriber())
        }

        val activityUids = unchecked.filter { item -> item.link.service == "activity" }
        if (activityUids.isNotEmpty()) {
            FlipboardManager.instance.contentService.userService.unblockUsers(activityUids.map { it.link.userID }, "activity")
                    .observeOnMain()
                    .subscribeOnIo()
                    .doOnError {
                        UiUtils.showShortToastRes(this@ManageBlockedUsersActivity, R.string.compose_upload_failed_title)
                    }
                    .subscribe(ApiSubscriber())
        }
    }

    private inner class BlockAdapter(private val onListUpdated: (Boolean) -> Unit)
        : ListAdapter<BlockedUser, BlockViewHolder>(object : DiffUtil.ItemCallback<BlockedUser>() {
            /**
             * Rows are the same item when their links are equal by equals, so the refetched list
             * keeps row identity.
             */
            override fun areItemsTheSame(oldItem: BlockedUser, newItem: BlockedUser): Boolean {
                return oldItem.link == newItem.link
            }

            /**
             * Only the checked flag counts as content, so rows with a changed title or image are
             * not rebound.
             */
            override fun areContentsTheSame(oldItem: BlockedUser, newItem: BlockedUser): Boolean {
                return oldItem.isChecked == newItem.isChecked
            }
        }) {

        // The flag is flipped on the shared list object itself, which is what unblockSelectedUsers
        // later reads; no new list is submitted.
        private fun toggleBlocked(item: BlockedUser, holder: BlockViewHolder, view: View) {
            item.isChecked = !item.isChecked
            holder.updateButtonState(item.isChecked)
        }

        override fun onCurrentListChanged(previousList: MutableList<BlockedUser>, currentList: MutableList<BlockedUser>) {
            super.onCurrentListChanged(previousList, currentList)

            onListUpdated(currentList.isEmpty())
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BlockViewHolder {
            return BlockViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.mute_list_row, parent, false))
        }

        override fun onBindViewHolder(holder: BlockViewHolder, position: Int) {
            val item = getItem(position)

            ImageLoader.with(holder.itemView.context)
                    .request()
                    .placeholder(R.drawable.avatar_default)
                    .load(item.link.authorImage)
                    .into(holder.avatarView)

            // The badge visibility is set in both branches because recycled holders may carry the
            // previous row's state.
            if (item.link.service == "activity") {
                holder.badgeView.visibility = View.VISIBLE
                holder.badgeView.setAttribution(AttributionBadgeView.Service.SERVICE_FEDIVERSE)
            } else {
                holder.badgeView.visibility = View.GONE
            }

            holder.nameView.text = item.link.title

            holder.updateButtonState(item.isChecked)

            // The listener is reassigned on every bind so it captures the item now shown in this
            // recycled holder.
            holder.muteButton.setOnClickListener {
                toggleBlocked(item, holder, it)
            }
        }
    }

    /**
     * isChecked true means the user stays blocked; false marks them for unblocking on exit.
     */
    private inner class BlockedUser(val link: FeedSectionLink, var isChecked: Boolean = true)

    private inner class BlockViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        val avatarView: ImageView

        val badgeView: AttributionBadgeView

        val nameView: TextView

        val muteButton: Button

        /**
         * A checked row offers the unblock action; an unchecked row is drawn selected and offers
         * re-blocking, so a toggle can be undone before leaving.
         */
        fun updateButtonState(checked: Boolean) {
            muteButton.isSelected = !checked
            if (checked) {
                muteButton.setText(R.string.block_list_unblock_button)
            } else {
                muteButton.setText(R.string.block_user_confirm_button)
            }
        }

        /**
         * requireViewById throws if the row layout lacks any of these IDs.
         */
        init {
            avatarView = root.requireViewById(R.id.mute_list_item_avatar)
            badgeView = root.requireViewById(R.id.mute_list_item_avatar_badge)
            nameView = root.requireViewById(R.id.mute_list_item_name)
            muteButton = root.requireViewById(R.id.mute_list_item_mute)
        }
    }

    companion object {
        /**
         * GONE, unlike INVISIBLE, also removes the view from layout.
         */
        private fun View.setViewVisible(shouldBeVisible: Boolean) {
            visibility = if (shouldBeVisible) View.VISIBLE else View.GONE
        }

        /**
         * The popover is anchored to the tapped info view and set interactive before it is shown.
         */
        private fun showBlockTooltip(activity: ManageBlockedUsersActivity, view: View) {
            val tooltip = Popover(activity, view, Popover.Orientation.VERTICAL,
                    hintText = R.string.block_list_empty_tooltip, useHintStyle = false).apply {
                interactive = true
            }

            tooltip.show()
        }
    }
}
