/*
 * Turns a list of SectionItem wrappers into carousel rows. Binding unwraps each entry's item and
 * passes the shared action handler and the "pagebox" label to the holder.
 */
package flipboard.gui.section.item

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ads2.ActionHandler
import app.feed.packages.CarouselItemViewHolder
import app.feed.packages.SectionItem
import flipboard.service.Section

class MagazineListAdapter(
    private val section: Section,
    private val actionHandler: ActionHandler,
    private val magazineList: List<SectionItem>
) : RecyclerView.Adapter<CarouselItemViewHolder>() {

    /**
     * The wrapped FeedItem is bound here, not the SectionItem, and the same actionHandler is
     * shared by every row.
     */
    override fun onBindViewHolder(holder: CarouselItemViewHolder, position: Int) =
        holder.bindWrappedItem(magazineList[position].item, actionHandler, false, "pagebox")

    /**
     * Unlike FeedItemListAdapter, no third argument is passed to the factory.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        CarouselItemViewHolder.create(section, parent)

    override fun getItemCount() = magazineList.size
}
