/*
 * Supplies bindView to SimpleListAdapter, filling a row holder's image, title and subtitle from
 * one FeedItem.
 */
package flipboard.activities

import android.content.Context
import app.time.format
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.util.ImageLoader

/**
 * The JSON explorer's list of a section's items: each row shows the item's picture, its title (or
 * its text) and its service, type and date.
 */
internal class FeedItemAdapter(items: List<FeedItem>) : SimpleListAdapter<FeedItem>(items) {

    override fun bindView(context: Context, holder: JsonExplorerItemViewHolder, adapterItem: FeedItem) {
        // The image is loaded through ImageLoader, with the light gray placeholder shown until it
        // arrives.
        adapterItem.availableImage?.let {
            ImageLoader.with(context).placeholder(R.drawable.light_gray_box).load(it).into(holder.imageView)
        }
        holder.titleView.text = adapterItem.title ?: adapterItem.text
        // A dateCreated of 0 or less counts as no date and gives an empty string, so the subtitle
        // still formats with the service, the type and a blank date.
        val formattedDate = adapterItem.dateCreated.let { if (it > 0) it else null }?.format(context) ?: ""
        holder.subtitleView.text = context.getString(R.string.json_explorer_item_subtitle, adapterItem.service,
                adapterItem.type, formattedDate)
    }
}
