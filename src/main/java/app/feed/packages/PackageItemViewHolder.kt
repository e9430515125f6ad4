/*
 * Base for the package list's view holders, each filling its row view from one package item and
 * that item's section.
 */
package app.feed.packages

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import flipboard.service.Section

abstract class PackageItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(packageItem: PackageItem, section: Section)
}
