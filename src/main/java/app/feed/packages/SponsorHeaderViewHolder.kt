/*
 * Inflates the sponsor header layout and binds a SponsorHeaderItem's name and icon, loading the
 * icon circle-cropped or hiding the icon view when none is set.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.service.Section
import flipboard.util.ImageLoader

class SponsorHeaderViewHolder(parent: ViewGroup) : PackageItemViewHolder(
    LayoutInflater.from(parent.context)
        .inflate(
            R.layout.package_sponsor_header,
            parent,
            false
        )
) {

    private val iconView: FLMediaView = itemView.findViewById(R.id.package_sponsor_header_icon)
    private val nameView: TextView = itemView.findViewById(R.id.package_sponsor_header_name)

    override fun bind(packageItem: PackageItem, section: Section) {
        val img = packageItem as SponsorHeaderItem
        // Reset first so a recycled holder does not keep the previous sponsor's image when the new
        // icon is absent or still loading.
        iconView.reset()
        if (img.icon != null) {
            iconView.visibility = View.VISIBLE
            ImageLoader.with(itemView.context).circleCrop().load(img.icon).into(iconView)
        } else {
            iconView.visibility = View.GONE
        }

        nameView.text = img.name
    }
}
