/*
 * Sealed RecyclerView holder base; each subclass binds one ListItem.
 */
package flipboard.activities

import android.view.View
import androidx.recyclerview.widget.RecyclerView

sealed class BaseItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    abstract fun bindItem(item: ListItem)
}
