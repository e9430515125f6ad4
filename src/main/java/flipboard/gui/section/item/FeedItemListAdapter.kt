/*
 * Turns a fixed list of feed items into carousel rows. Each row is built by
 * CarouselItemViewHolder.create and bound by position with the "magazine" label.
 */
package flipboard.gui.section.item

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.feed.packages.CarouselItemViewHolder
import flipboard.model.FeedItem
import flipboard.service.Section

class FeedItemListAdapter(
    private val section: Section,
    private val magazineList: List<FeedItem>
) : RecyclerView.Adapter<CarouselItemViewHolder>() {

    /**
     * Position indexes magazineList directly, so the list must not change without notifying the
     * adapter.
     */
    override fun onBindViewHolder(holder: CarouselItemViewHolder, position: Int) =
        holder.bindSectionItem(magazineList[position], "magazine", false)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        CarouselItemViewHolder.create(section, parent, true)

    override fun getItemCount() = magazineList.size
}
