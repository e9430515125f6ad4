/*
 * Binds a list of ViewTypedItem entries to RecyclerView rows, choosing a holder from each entry's
 * viewType. Type 0 inflates a header row that reads MenuActionItem fields, and type 1 inflates a
 * list row. The list row's bind switches on the item's class: ActionItem shows a fixed icon and
 * runs doAction on tap, while ImageCardItem loads an image, an optional service badge and an
 * optional secondary action icon. Holders are recycled, so each bind sets every view it touches
 * again.
 */
package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader
import app.feed.text.UiUtils

class ActionListAdapter : RecyclerView.Adapter<ActionListAdapter.BaseViewHolder>() {

    /**
     * Positions index straight into this list, and each entry's viewType decides which holder
     * class binds it.
     */
    var items: List<ViewTypedItem> = emptyList()

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].viewType
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.bind(items[position])
    }

    /**
     * Only view types 0 and 1 are accepted, and any other value throws. ActionItem passes 1 to
     * ViewTypedItem, so it always lands in ItemViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return when (viewType) {
            0 -> HeaderViewHolder(parent)
            1 -> ItemViewHolder(parent)
            else -> throw IllegalArgumentException("Unknown view type: $viewType")
        }
    }

    abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        abstract fun bind(item: ViewTypedItem)

    }

    private class HeaderViewHolder(parent: ViewGroup) : BaseViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.list_header, parent, false)
    ) {

        private val titleView = itemView.findViewById<TextView>(R.id.list_header_title)
        private val actionView = itemView.findViewById<TextView>(R.id.list_header_action)

        override fun bind(item: ViewTypedItem) {
            // An item of view type 0 that is not a MenuActionItem makes this cast throw
            // ClassCastException.
            val menuItem = item as MenuActionItem
            titleView.setText(menuItem.title)
            UiUtils.setTextOrHide(actionView, menuItem.actionName)
            // The listener is attached even when setTextOrHide received no action name, and each
            // tap calls the bound item's doAction.
            actionView.setOnClickListener {
                onHeaderActionClick(menuItem, it)
            }
        }

        private fun onHeaderActionClick(item: MenuActionItem, view: View) {
            item.doAction()
        }

    }

    private class ItemViewHolder(parent: ViewGroup) : BaseViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.list_item, parent, false)
    ) {

        private val iconView = itemView.findViewById<ImageView>(R.id.list_item_icon)
        private val badgeView = itemView.findViewById<AttributionBadgeView>(R.id.list_item_icon_badge)
        private val titleView = itemView.findViewById<TextView>(R.id.list_item_title)
        private val descriptionView = itemView.findViewById<TextView>(R.id.list_item_description)
        private val actionView = itemView.findViewById<ImageView>(R.id.list_item_action)

        /**
         * MenuActionItem gets no binding here. The other branches reset the badge and action view
         * visibility so a recycled row does not keep another item's state.
         */
        override fun bind(item: ViewTypedItem) {
            when (item) {
                // Header items are bound by HeaderViewHolder
                is MenuActionItem -> {}
                is ActionItem -> {
                    iconView.setImageResource(item.actionIconResId)
                    badgeView.visibility = View.GONE
                    titleView.setText(item.actionName)
                    UiUtils.setTextOrHide(descriptionView, item.actionDescription)
                    actionView.visibility = View.GONE
                    itemView.setOnClickListener {
                        onActionItemClick(item, it)
                    }
                }
                is ImageCardItem -> {
                    // clipRound returns a request that must be reassigned, or the rounding is lost
                    // before loadImage runs.
                    var request = ImageLoader.with(itemView.context).placeholder(item.placeholderResId)
                    if (item.clipRound) {
                        request = request.clipRound()
                    }
                    // A non-null image wins, and validImage is the fallback.
                    if (item.image != null) {
                        request.loadImage(item.image).into(iconView)
                    } else {
                        request.loadImage(item.validImage).into(iconView)
                    }
                    // The badge shows only when the manager returns an icon for the item's
                    // service. Otherwise it is hidden again.
                    val s = FlipboardManager.instance.getServiceIcon(item.service, null)
                    if (s != null) {
                        badgeView.badgeUrl = s
                        badgeView.visibility = View.VISIBLE
                    } else {
                        badgeView.visibility = View.GONE
                    }
                    titleView.setText(item.title)
                    UiUtils.setTextOrHide(descriptionView, item.description)
                    itemView.setOnClickListener {
                        onNavigationItemClick(item, it)
                    }
                    val actionIconResId = item.actionIconResId
                    // A resource id of 0 means no secondary icon. When an icon exists, a non-zero
                    // tint id resolves a theme colour and tints it; with tint 0 the drawable is
                    // used as is.
                    if (actionIconResId != 0) {
                        val actionIcon = UiUtils.getDrawableRes(itemView.context, actionIconResId)?.let { drawable ->
                            if (item.actionIconTintColorResId != 0) {
                                val tintColor = UiUtils.resolveThemeColor(itemView.context, item.actionIconTintColorResId)
                                UiUtils.tintDrawable(drawable, tintColor)
                            } else {
                                drawable
                            }
                        }
                        actionView.setImageDrawable(actionIcon)
                        actionView.visibility = View.VISIBLE
                    } else {
                        actionView.visibility = View.GONE
                    }
                    // This is set even when the action view is hidden. A null doAction makes the
                    // tap do nothing.
                    actionView.setOnClickListener {
                        onSecondaryClick(item, it)
                    }
                }
            }
        }

        /**
         * The cast is always valid, because only the ActionItem branch installs this listener with
         * the item it bound.
         */
        private fun onActionItemClick(item: ViewTypedItem, view: View) {
            (item as ActionItem).doAction()
        }

        private fun onNavigationItemClick(item: ViewTypedItem, view: View) {
            (item as ImageCardItem).openItem()
        }

        private fun onSecondaryClick(item: ViewTypedItem, view: View) {
            (item as ImageCardItem).doAction?.invoke()
        }
        
    }

}
