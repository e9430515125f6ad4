/*
 * When the screen is created, one in-memory row is built per muted author and per muted source
 * domain from the user's state, and the rows are shown in a RecyclerView. Each row's button only
 * flips a local isMuted flag and touches nothing else. finish is the one place that reads the
 * flags. It sends the rows toggled off to the user object as two batches, authors and domains, and
 * then sets the result.
 */
package flipboard.activities

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.model.UserState
import flipboard.service.FlipboardManager

/**
 * The authors and source domains the user muted. Each row's button toggles the mute; the rows
 * toggled off are unmuted when the screen closes, and the result is RESULT_OK when anything was
 * unmuted.
 */
class MuteActivity : FlipboardActivity() {

    /**
     * Shared by the adapter, which draws it, and by unmuteSelected, which removes the rows it
     * unmuted.
     */
    private val rows = mutableListOf<MutedRow>()

    override fun getAnalyticsName() = "mute_settings"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_blocked_users)
        toolbar?.setTitle(getText(R.string.settings_muted_authors_title))

        // If any part of the user state is null, no rows are added and the empty view is shown
        // instead.
        val data = FlipboardManager.instance.user.userState?.state?.data
        data?.mutedAuthors?.forEach { rows.add(MutedRow(author = it)) }
        data?.mutedSourceDomains?.forEach { rows.add(MutedRow(domain = it)) }

        // The screen reuses the blocked-users layout, so its empty state is cut down to just a
        // title.
        requireViewById<TextView>(R.id.mute_list_empty_title).setText(R.string.settings_muted_authors_none)
        requireViewById<View>(R.id.mute_list_empty_message).visibility = View.GONE
        requireViewById<View>(R.id.mute_list_empty_info).visibility = View.GONE
        requireViewById<View>(R.id.mute_list_empty_root).visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE

        val list = requireViewById<RecyclerView>(R.id.blocked_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = MuteAdapter()
    }

    override fun finish() {
        // Runs before super.finish, because a result has to be set before finishing for the caller
        // to receive it.
        unmuteSelected()
        super.finish()
    }

    /** Unmutes the rows toggled off, at most once, and reports whether anything changed. */
    private fun unmuteSelected() {
        // These are the rows whose toggle the user switched off.
        val unmuted = rows.filter { !it.isMuted }
        if (unmuted.isEmpty()) return
        // Dropping them means a second call finds nothing to unmute and sends nothing again.
        rows.removeAll(unmuted)
        val user = FlipboardManager.instance.user
        // Each row holds either an author or a domain, so mapNotNull splits the rows into the two
        // batches.
        val authors = unmuted.mapNotNull { it.author }
        if (authors.isNotEmpty()) {
            user.unmuteAuthors(authors)
        }
        val domains = unmuted.mapNotNull { it.domain }
        if (domains.isNotEmpty()) {
            user.unmuteSourceDomains(domains)
        }
        // Set only when something was unmuted; otherwise the activity keeps its default result,
        // RESULT_CANCELED.
        setResult(Activity.RESULT_OK)
    }

    /**
     * Exactly one of author or domain is passed for each row, and every row starts out muted.
     */
    private class MutedRow(val author: UserState.MutedAuthor? = null, val domain: String? = null) {
        var isMuted = true

        /**
         * Prefers the domain, then the author's display name, then the username, then the ID. For
         * example, an author with no display name is shown by username.
         */
        val name: String?
            get() = domain ?: author?.authorDisplayName ?: author?.authorUsername ?: author?.authorID
    }

    private inner class MuteAdapter : RecyclerView.Adapter<MuteViewHolder>() {
        override fun getItemCount() = rows.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MuteViewHolder =
            MuteViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.mute_list_row, parent, false))

        override fun onBindViewHolder(holder: MuteViewHolder, position: Int) {
            val row = rows[position]
            // Every row gets the default avatar and no badge, whichever kind of row it is.
            holder.avatarView.setImageResource(R.drawable.avatar_default)
            holder.badgeView.visibility = View.GONE
            holder.nameView.text = row.name
            holder.updateButtonState(row.isMuted)
            // The listener is set again on each bind, so a recycled holder always toggles the row
            // it now shows.
            holder.muteButton.setOnClickListener {
                row.isMuted = !row.isMuted
                holder.updateButtonState(row.isMuted)
            }
        }
    }

    private class MuteViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        val avatarView: ImageView = root.requireViewById(R.id.mute_list_item_avatar)
        val badgeView: View = root.requireViewById(R.id.mute_list_item_avatar_badge)
        val nameView: TextView = root.requireViewById(R.id.mute_list_item_name)
        val muteButton: Button = root.requireViewById(R.id.mute_list_item_mute)

        /** A muted row offers to unmute; a row toggled off offers to mute again. */
        fun updateButtonState(muted: Boolean) {
            // The button is selected while the row is toggled off, that is, while it is waiting to
            // be unmuted.
            muteButton.isSelected = !muted
            muteButton.setText(if (muted) R.string.unmute else R.string.show_less_mute_user)
        }
    }
}
