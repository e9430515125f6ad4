/*
 * Binds sections into the shared list row: a cover image, the section title, and a subtitle with
 * the creator and item count. SimpleListAdapter's getView supplies a new or cleared holder and
 * calls bindView for each position.
 */
package flipboard.activities

import android.content.Context
import flipboard.core.R
import flipboard.service.Section
import flipboard.util.ImageLoader

internal class SectionListAdapter constructor(listItems: List<Section>) : SimpleListAdapter<Section>(listItems) {
    override fun bindView(context: Context, holder: JsonExplorerItemViewHolder, adapterItem: Section) {
        val item = adapterItem.coverItem

        // Prefers the cover item's available image and falls back to coverUrl when there is no
        // cover item or no image. The gray placeholder shows in both cases.
        val av = item?.availableImage

        if (av != null) ImageLoader.with(context)
            .placeholder(R.drawable.light_gray_box)
            .load(av)
            .into(holder.imageView)
        else ImageLoader.with(context)
            .placeholder(R.drawable.light_gray_box)
            .load(adapterItem.coverUrl)
            .into(holder.imageView)

        holder.titleView.text = adapterItem.displayTitle

        val numItems = adapterItem.items.size
        // An empty section gets a fixed subtitle. Otherwise, 12 items shows the creator name
        // together with 12.
        if (numItems == 0) {
            holder.subtitleView.setText(R.string.json_explorer_section_subtitle_empty)
        } else {
            holder.subtitleView.text = context.getString(R.string.json_explorer_section_subtitle, adapterItem.creatorName, numItems)
        }
    }
}
