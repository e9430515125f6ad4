/*
 * Shows paged view-history entities in a RecyclerView. Each row inflates a small item layout and
 * gets a holder built with the shared action handler and section, and then the loaded entity is
 * bound to it. A position whose item paging has not loaded yet yields null and is left unbound.
 * The layout manager is kept so getVisibleItems can map on-screen positions back to loaded
 * entities.
 */
package flipboard.history

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import flipboard.core.AppResources
import flipboard.service.Section
import androidx.paging.PagingDataAdapter
import app.ads2.ActionHandler
import viewhistory.ViewHistoryViewHolder

class ViewHistoryAdapter(
    private val actionHandler: ActionHandler, 
    private val layoutManager: LinearLayoutManager, 
    private val section: Section
) : PagingDataAdapter<ViewHistoryEntity, ViewHistoryViewHolder>(ViewHistoryEntity.DIFF_CALLBACK) {
    
    fun getVisibleItems(extraItemsThreshold: Int = 0): List<ViewHistoryEntity> {
        val count: Int = itemCount
        
        if (count != 0) {
            val end = count - 1
            // Widens the visible range by the threshold and clamps both ends into 0..count-1. For
            // example, 20 items, visible 3..5 and threshold 2 give 1..7, and subList needs
            // lastItem + 1 because its end is exclusive.
            val firstItem = (layoutManager.findFirstVisibleItemPosition() - extraItemsThreshold).coerceIn(0, end)
            val lastItem = (layoutManager.findLastVisibleItemPosition() + extraItemsThreshold).coerceIn(0, end)
            return snapshot().items.subList(firstItem, lastItem + 1)
        } else {
            return emptyList()
        }
    }

    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHistoryViewHolder {
        val view = LayoutInflater.from(parent.getContext()).inflate(AppResources.layout.generic_item_tiny, parent, false)
        return ViewHistoryViewHolder(view, actionHandler, section)
    }

    override fun onBindViewHolder(holder: ViewHistoryViewHolder, position: Int) {
        val item = getItem(position)
        item?.let { holder.bind(it) }
    }
}
