/*
 * Inflates the package_divider layout without attaching it to the parent, giving a row that looks
 * the same whatever item it is bound to.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.core.R
import flipboard.service.Section

/**
 * View holder that no-ops binding
 */
class DividerViewHolder(parent: ViewGroup)
    : PackageItemViewHolder(LayoutInflater.from(parent.context)
        .inflate(R.layout.package_divider, parent, false)) {

    /**
     * Left empty, so binding or rebinding a recycled divider leaves its view unchanged.
     */
    override fun bind(packageItem: PackageItem, section: Section) {}
}
