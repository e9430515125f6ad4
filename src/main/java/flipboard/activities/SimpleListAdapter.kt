/*
 * A base list adapter over a fixed list that handles row reuse and leaves binding to subclasses.
 * For a new row, getView creates a JsonExplorerItemViewHolder and stores it in the row's tag. For
 * a reused row, it takes the holder back from the tag and clears the image and texts, then calls
 * bindView.
 */
package flipboard.activities

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

internal abstract class SimpleListAdapter<E> constructor(listItems: List<E>) : BaseAdapter() {
    private val items: List<E> = listItems

    override fun getCount() = items.size
    override fun getItem(position: Int) = items[position]
    /**
     * The id is the position itself, so an id refers to a slot in the list, not to an element.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val itemViewHolder = if (convertView == null) {
            JsonExplorerItemViewHolder(parent).also { it.itemView.tag = it }
        } else {
            (convertView.tag as JsonExplorerItemViewHolder).also { holder ->
                holder.imageView.reset()
                holder.titleView.text = null
                holder.subtitleView.text = null
            }
        }

        val context = parent.context
        val item = getItem(position)
        bindView(context, itemViewHolder, item)
        return itemViewHolder.itemView
    }

    protected abstract fun bindView(context: Context, holder: JsonExplorerItemViewHolder, adapterItem: E)
}
