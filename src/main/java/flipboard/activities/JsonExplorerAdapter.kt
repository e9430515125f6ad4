/*
 * Binds one row for each ContentScope value that names the scope being explored: all sections, the
 * current section, the item or the item's commentary. Each row fills the holder's image, title and
 * subtitle from the section, the item or the manager's section list. The TOP row binds nothing.
 */
package flipboard.activities

import android.content.Context
import app.time.format
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

internal class JsonExplorerAdapter(private val section: Section, private val item: FeedItem,
                                   listItems: List<ContentScope>
)
    : SimpleListAdapter<ContentScope>(listItems) {

    override fun bindView(context: Context, holder: JsonExplorerItemViewHolder, adapterItem: ContentScope) {
        when (adapterItem) {
            ContentScope.TOP -> {}
            ContentScope.ALL_SECTIONS -> {
                holder.imageView.setImageResource(R.drawable.ic_logo)
                holder.titleView.setText(R.string.json_explorer_all_sections_title)
                // The subtitle shows how many sections the manager holds.
                holder.subtitleView.setText(context.getString(R.string.json_explorer_all_sections_subtitle,
                        FlipboardManager.instance.sections.size))
            }
            ContentScope.SECTION -> {
                // The cover item's image is preferred; otherwise the section's background image is
                // loaded, with a gray placeholder in both cases.
                val coverImageUrl = section.coverItem?.availableImage
                if (coverImageUrl != null) {
                    ImageLoader.with(context).placeholder(R.drawable.light_gray_box).load(coverImageUrl).into(holder.imageView)
                } else {
                    ImageLoader.with(context).placeholder(R.drawable.light_gray_box).load(
                            section.backgroundImageUrl).into(holder.imageView)
                }
                holder.titleView.setText(section.displayTitle)
                holder.subtitleView.setText(context.getString(R.string.json_explorer_section_subtitle,
                        section.serviceName, section.items.size))
            }
            ContentScope.ITEM -> {
                val availableImage = this.item.availableImage
                // No image is loaded when the item has none.
                if (availableImage != null) {
                    ImageLoader.with(context).placeholder(R.drawable.light_gray_box).load(availableImage).into(holder.imageView)
                }

                // Falls back to the item's text when it has no title.
                holder.titleView.setText(this.item.title ?: this.item.text)

                // A non-positive creation time counts as missing and yields an empty date in the
                // subtitle.
                val timestamp = this.item.dateCreated.let { if (it > 0) it else null }
                val formattedDate = timestamp?.format(context) ?: ""
                holder.subtitleView.setText(context.getString(R.string.json_explorer_item_subtitle, this.item.service,
                        this.item.type, formattedDate))
            }
            // The commentary row sets only the title and a fixed subtitle.
            ContentScope.ITEM_COMMENTARY -> {
                holder.titleView.setText(this.item.title ?: this.item.text)
                holder.subtitleView.setText(R.string.json_explorer_item_commentary_subtitle)
            }
        }
    }
}
