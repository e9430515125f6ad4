/*
 * Acts as a placeholder in a section's item list when the section has nothing to show. As a
 * `ChildViewHolder` it is not interactive, holds no item and ignores binding. `setLoading` picks
 * the message, subtitle, button and spinner from its child views. It checks the network first,
 * then the loading flag, and then section-specific cases in a fixed order where the first match
 * wins.
 */
package flipboard.gui

import actions.openSmartMagazine
import actions.submitSectionViewUsage
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.activities.MuteActivity
import flipboard.core.AppResources
import flipboard.gui.section.item.ChildViewHolder
import flipboard.gui.section.removeFromPromptList
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.refreshSection
import app.ads2.Navigation

class NoContentView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs),
    ChildViewHolder {

    /**
     * Read only after the network and loading checks, so it must be set before `setLoading(false)`
     * is called while online.
     */
    lateinit var section: Section

    override fun isInteractive(): Boolean {
        return false
    }

    override fun onOffsetChanged(offset: Int): Boolean {
        return false
    }

    /**
     * Left empty; the content comes from `section` and `setLoading` instead of the bound item.
     */
    override fun bindItem(parentSection: Section?, section: Section, item: FeedItem) {
    }

    override fun getView(): View {
        return this
    }

    override fun getItem(): Nothing? {
        return null
    }

    /**
     * The checks run in order, and being offline takes priority over loading. For example,
     * `setLoading(true)` without a connection shows the network message, not the loading text.
     */
    fun setLoading(loading: Boolean) {
        val text = findViewById<TextView>(AppResources.id.no_content_text)
        val subtitle = findViewById<TextView>(AppResources.id.no_content_subtitle)
        val progress = findViewById<View>(AppResources.id.no_content_busy)
        val button = findViewById<FLButton>(AppResources.id.no_content_button)

        // Subtitle and button visibility are left as they were.
        if (!FlipboardManager.instance.networkManager.isConnected()) {
            text.setText(AppResources.string.network_not_available)
            progress.visibility = View.GONE
            return
        }

        // Button visibility is left unchanged here.
        if (loading) {
            text.setText(AppResources.string.loading)
            subtitle.visibility = View.GONE
            progress.visibility = View.VISIBLE
            return
        }

        // The branch order matters. For example, a magazine the user owns shows the magazine empty
        // state even when it has an `emptyMessage`.
        if (section.isType("privateProfile")) {
            text.setText(AppResources.string.profile_view_user_has_private_profile)
            button.visibility = View.GONE
        } else if (section.isType("sharedWithYou")) {
            text.setText(AppResources.string.no_shared_articles_title)
            button.visibility = View.GONE
        } else if (section.isType("flipsByFriends")) {
            text.setText(AppResources.string.flip_feed_empty_placeholder)
            subtitle.visibility = View.GONE

            button.visibility = View.VISIBLE
            button.setText(AppResources.string.find_people_to_follow_button)
            button.setOnClickListener {
                val user = FlipboardManager.instance.user
                Navigation.openFindPeople(context, user.userId, "flip_feed")
            }
        } else if (section.isHiddenItems) {
            text.setText(AppResources.string.hidden_items_alert_title)
            // `getDimension` returns pixels, so the unit is PX. No branch restores the larger
            // size, so the smaller size stays for later calls.
            text.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(AppResources.dimen.no_content_title_text_size_small)
            )
            subtitle.visibility = View.VISIBLE
            subtitle.setText(AppResources.string.hidden_items_message)
            button.visibility = View.VISIBLE
            button.setText(AppResources.string.manage_muted_sources_button)
            // The result callback refreshes the section whatever result code `MuteActivity`
            // returns.
            button.setOnClickListener {
                (context as FlipboardActivity).startActivityForResult(
                    Intent(
                        context,
                        MuteActivity::class.java
                    ), 4354
                ) { _: Int, _: Int, _: Intent? ->
                    section.refreshSection(false, false)
                }
            }
        } else if (section.isMagazine && FlipboardManager.instance.user.getAllMagazines()
                .any { it.remoteid == section.remoteId }
        ) {
            text.setText(AppResources.string.magazine_empty_state_title)
            text.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(AppResources.dimen.no_content_title_text_size_small)
            )
            subtitle.visibility = View.VISIBLE
            subtitle.setText(AppResources.string.magazine_empty_state_description)

            button.visibility = View.VISIBLE
            button.setText(AppResources.string.view)
            // Opens the magazine, records a view-usage event and drops the section from the prompt
            // list, in that order.
            button.setOnClickListener {
                context.openSmartMagazine(section)
                section.submitSectionViewUsage()
                removeFromPromptList(section.remoteId)
            }
        } else if (section.emptyMessage != null) {
            text.text = section.emptyMessage
            button.visibility = View.GONE
            subtitle.visibility = View.GONE
        } else {
            text.setText(AppResources.string.toc_no_items_error_msg)
            button.visibility = View.GONE
            subtitle.visibility = View.GONE
        }

        // Runs after every section-specific branch; the offline and loading paths return before
        // reaching it.
        progress.visibility = View.GONE
    }

}
