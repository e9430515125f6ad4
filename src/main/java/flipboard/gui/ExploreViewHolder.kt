/*
 * A RecyclerView holder for explore rows that wraps either a SubTabHost's view or a ListView.
 */
package flipboard.gui

import android.view.View
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R

/**
 * The private constructor limits the subclasses to the two nested classes.
 */
abstract class ExploreViewHolder private constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

    class PresenterViewHolder(val presenter: SubTabHost) : ExploreViewHolder(presenter.view)
    class ListViewHolder(itemView: View) : ExploreViewHolder(itemView) {
        val listView: ListView = itemView.findViewById(R.id.explore_tab_list_view)
    }

    companion object
}
