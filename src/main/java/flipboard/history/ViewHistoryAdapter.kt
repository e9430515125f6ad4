package flipboard.history

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import flipboard.core.AppResources
import flipboard.service.Section
import u3.N_2
import app.ads2.ActionHandler
import viewhistory.ViewHistoryViewHolder

class ViewHistoryAdapter(
    private val actionHandler: ActionHandler, 
    private val layoutManager: LinearLayoutManager, 
    private val section: Section
) : N_2<ViewHistoryEntity, ViewHistoryViewHolder>(ViewHistoryEntity.DIFF_CALLBACK) {
    
    fun getVisibleItems(extraItemsThreshold: Int = 0): List<ViewHistoryEntity> {
        val count: Int = n()
        
        if (count != 0) {
            val end = count - 1
            // The visible range is widened by the threshold on both sides and clamped to valid
            // indices. For example, with count 6, positions 3..5 and threshold 2, the result
            // covers 1..5.
            val firstItem = (layoutManager.g2() - extraItemsThreshold).coerceIn(0, end)
            val lastItem = (layoutManager.j2() + extraItemsThreshold).coerceIn(0, end)
            // subList's end is exclusive, hence lastItem + 1.
            return U().f().subList(firstItem, lastItem + 1)
        } else {
            return emptyList()
        }
    }

    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHistoryViewHolder {
        val view = LayoutInflater.from(parent.getContext()).inflate(AppResources.layout.generic_item_tiny, parent, false)
        return ViewHistoryViewHolder(view, actionHandler, section)
    }

    override fun onBindViewHolder(holder: ViewHistoryViewHolder, position: Int) {
        val item = S(position)
        // A position with no item leaves the holder unbound.
        item?.let { holder.bind(it) }
    }
}
