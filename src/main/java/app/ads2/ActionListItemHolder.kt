/*
 * Inflates one action-list row and looks up its title, description, icon, attribution badge and
 * selected-marker views once, so callers can fill them. Each lookup is assigned to a non-null
 * type, so a layout missing one of these ids fails when the holder is built.
 */
package app.ads2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.core.AppResources
import flipboard.gui.section.AttributionBadgeView

internal class ActionListItemHolder(parent: ViewGroup) {
    /**
     * attachToRoot is false: parent only supplies the layout params, and the caller must add
     * rootView itself.
     */
    val rootView: View = LayoutInflater.from(parent.context).inflate(AppResources.layout.action_list_item, parent, false)

    val titleView: TextView = rootView.findViewById(AppResources.Id.action_list_item_title)
    val descriptionView: TextView = rootView.findViewById(AppResources.Id.action_list_item_description)
    val iconView: ImageView = rootView.findViewById(AppResources.Id.action_list_item_icon)
    val badgeView: AttributionBadgeView = rootView.findViewById(AppResources.Id.action_list_item_badge)
    val selectedIconView: View = rootView.findViewById(AppResources.Id.action_list_item_selected_icon)

}
