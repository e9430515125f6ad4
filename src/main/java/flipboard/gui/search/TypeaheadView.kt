/*
 * Shows typeahead rows in a RecyclerView that is driven by SearchAnalytics.stateSubject. The
 * stream is bound to the recycler view's lifecycle and passed through RxUtils.applySchedulers.
 * Each ResultsState replaces the whole list, while every other state is ignored. Tapping any row
 * passes its text and "typeahead_search" to onItemClick.
 */
package flipboard.gui.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.ViewBindings
import flipboard.model.SearchResultItem
import app.math.ColorUtils
import app.math.RxUtils
import app.rx.LifecycleBinder
import app.feed.text.UiUtils
import java.util.Locale

class TypeaheadView(context: Context, private val onItemClick: ((String, String) -> Unit)?) {
    private val adapter = TypeaheadAdapter()
    val recyclerView = RecyclerView(context)

    init {
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter

        RxUtils.applySchedulers(LifecycleBinder.bind(SearchAnalytics.stateSubject, recyclerView))
                .doOnNext {
                    if (it is SearchAnalytics.SearchState.ResultsState) {
                        updateResults(it.searchResultItems, it.query)
                    }
                }
                .subscribe()
    }

    private fun updateResults(typeaheadItems: List<SearchResultItem>, query: String) {
        // The typed query is always the first row, even when there are no results.
        val listItems = mutableListOf<SuggestionListItem>().also {
            it.add(SuggestionListItem(query))
        }
        // A title is dropped only when it exactly equals the lowercased query. Example: for query
        // "News", a title "news" is removed but a title "News" stays, so that query could appear
        // twice.
        listItems.addAll(typeaheadItems.filterNot { it.title == query.lowercase(Locale.getDefault()) }.map { SuggestionListItem(it.title) })
        adapter.items = listItems
        // The list is replaced wholesale, so it is refreshed in full rather than diffed.
        adapter.notifyDataSetChanged()
    }

    private inner class TypeaheadAdapter : RecyclerView.Adapter<TypeaheadAdapter.TypeaheadViewHolder>() {
        var items = listOf<SuggestionListItem>()

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: TypeaheadViewHolder, position: Int) {
            holder.bindTitle(items[position].title)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TypeaheadViewHolder {
            return TypeaheadViewHolder(parent)
        }

        private inner class TypeaheadViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_auto_suggest, parent, false)) {

            val itemTextView: TextView by ViewBindings.bindView(this, R.id.search_auto_suggest_text)
            val imageView: ImageView by ViewBindings.bindView(this, R.id.search_auto_suggest_icon)

            init {
                // The icon is tinted once per holder from the buttonReducedContrast theme
                // attribute.
                imageView.setColorFilter(ColorUtils.createColorFilter(UiUtils.themeColor(itemView.context, R.attr.buttonReducedContrast)))
                itemView.setOnClickListener(::onClick)
            }

            private fun onClick(view: View) {
                // The qualified label reaches the outer view's callback from inside the nested
                // inner classes.
                this@TypeaheadView.onItemClick?.invoke(itemTextView.text.toString(), "typeahead_search")
            }

            fun bindTitle(title: String) {
                itemTextView.text = title
            }
        }
    }
}
