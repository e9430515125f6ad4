/*
 * Inflates the hidden-item layout, shows the bound HiddenItem's message, and opens muted-source
 * management through the action handler when that link is tapped.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ads2.ActionHandler
import flipboard.core.R
import flipboard.service.Section

class HiddenItemViewHolder(parent: ViewGroup, private val actionHandler: ActionHandler) :
    PackageItemViewHolder(
        LayoutInflater.from(parent.context).inflate(
            R.layout.package_hidden_item,
            parent,
            false
        )
    ) {

    private val messageView: TextView = itemView.findViewById(R.id.package_hidden_item_message)
    private val manageMutedSourcesView: View = itemView.findViewById(R.id.package_hidden_item_manage_muted_sources)

    init {
        manageMutedSourcesView.setOnClickListener { onManageMutedSourcesClicked(this, it) }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // The cast throws if the adapter binds any other PackageItem type to this holder.
        packageItem as HiddenItem
        // Newlines in the resource string become spaces, so a two-line message shows as one line.
        messageView.text = itemView.context.getString(packageItem.messageResId).replace("\n", " ")
    }

    private fun onManageMutedSourcesClicked(h: HiddenItemViewHolder, v: View) {
        h.actionHandler.openMuteSources()
    }
}
