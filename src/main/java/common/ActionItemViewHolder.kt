/*
 * Inflates one action-sheet row into parent without attaching it, so the caller adds root itself,
 * and looks up its parts once. Optional parts start hidden and each setter turns on only what it
 * needs. The icon setters store the enabled and disabled resource ids that setActionEnabled later
 * swaps between.
 */
package common

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.core.AppResources
import flipboard.util.ImageLoader

/**
 * One row of an action sheet (layout action_list_item): an icon with an optional service badge,
 * the row's text and a checkmark for rows that can be ticked. The row's action gets this holder,
 * so it can change the row in place (select it, tick it) without rebuilding the sheet.
 */
class ActionItemViewHolder(parent: ViewGroup) {
    val root: View = LayoutInflater.from(parent.context).inflate(AppResources.layout.action_list_item, parent, false)
    val titleView: TextView = root.findViewById(AppResources.Id.action_list_item_title)
    val iconView: ImageView = root.findViewById(AppResources.Id.action_list_item_icon)
    val badgeView: ImageView = root.findViewById(AppResources.Id.action_list_item_badge)
    val checkmarkView: View = root.findViewById(AppResources.Id.action_list_item_selected_icon)
    private val descriptionView: View = root.findViewById(AppResources.Id.action_list_item_description)

    /**
     * Description, checkmark and badge start GONE, so a row that never calls setBadgeUrl or
     * setSelectable gives them no space.
     */
    init {
        descriptionView.visibility = View.GONE
        checkmarkView.visibility = View.GONE
        badgeView.visibility = View.GONE
    }

    /** Shows [icon], or leaves the icon's place empty when there is none. */
    fun setIcon(icon: Drawable?) {
        iconView.setImageDrawable(icon)
        // INVISIBLE rather than GONE keeps the icon's slot, so the row's text does not shift when
        // the icon is missing.
        iconView.visibility = if (icon != null) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Kept so setActionEnabled can switch icons later without the caller passing the resource ids
     * again; 0 means none.
     */
    private var enabledIconRes = 0
    private var disabledIconRes = 0

    /**
     * Shows the icon of resource [iconRes]; 0 leaves the icon's place empty. [disabledIconRes]
     * (when not 0) replaces it while the row's action is turned off.
     */
    fun setIconRes(iconRes: Int, disabledIconRes: Int = 0) {
        enabledIconRes = iconRes
        this.disabledIconRes = disabledIconRes
        showIconRes(iconRes)
    }

    /** Turns the row's action on or off: an off row is dimmed, shows its disabled icon and takes no taps. */
    fun setActionEnabled(enabled: Boolean) {
        root.isEnabled = enabled
        root.alpha = if (enabled) 1f else 0.5f
        // Example: after setIconRes(a, b), disabling shows b and enabling shows a again; with b
        // left at 0, a stays in both states.
        showIconRes(if (!enabled && disabledIconRes != 0) disabledIconRes else enabledIconRes)
    }

    private fun showIconRes(iconRes: Int) {
        // 0 stands for no icon: the drawable is cleared and the slot kept INVISIBLE, as setIcon
        // does for null.
        if (iconRes != 0) {
            iconView.setImageResource(iconRes)
            iconView.visibility = View.VISIBLE
        } else {
            iconView.setImageDrawable(null)
            iconView.visibility = View.INVISIBLE
        }
    }

    /** Shows the small badge of the service the action goes to, loaded from [badgeUrl]. */
    fun setBadgeUrl(badgeUrl: String?) {
        // Null and empty URLs both hide the badge (GONE); otherwise the badge is shown and the URL
        // handed to ImageLoader.
        if (badgeUrl.isNullOrEmpty()) {
            badgeView.visibility = View.GONE
        } else {
            badgeView.visibility = View.VISIBLE
            ImageLoader.with(root.context).loadUrl(badgeUrl).into(badgeView)
        }
    }

    /**
     * Makes the row one that can be ticked: the checkmark keeps its space while unticked
     * (INVISIBLE), so the text does not move when it is ticked.
     */
    fun setSelectable() {
        checkmarkView.visibility = View.INVISIBLE
    }
}
