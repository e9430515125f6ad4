/*
 * Builds a RecyclerView of search suggestions: recent queries come first, then trending searches.
 * Trending rows are built once in init and kept in suggestions. loadSuggestions builds a new
 * adapter list, made of the recent rows read from the "recent_search_suggestions" preference (a
 * JSON list of strings) followed by those trending rows. It runs once on construction and again on
 * each LoadingState from SearchAnalytics.stateSubject, for as long as LifecycleBinder keeps the
 * subscription tied to the recycler view. clearHistory blanks the preference and removes the
 * recent rows from the screen.
 */
package flipboard.gui.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken
import flipboard.core.R
import flipboard.json.Json
import flipboard.model.SuggestedSearchItem
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPreferences
import app.rx.LifecycleBinder
import app.feed.text.PreferenceDelegates

class SearchSuggestionsView(private val context: Context, private val onItemClick: ((String, String) -> Unit)?) {
    val recyclerView = RecyclerView(context)
    private val adapter = SuggestionAdapter()
    /**
     * Holds the trending header and its rows only. It never holds recent searches and is not
     * changed after init.
     */
    private val suggestions = arrayListOf<SuggestedSearchItem>()

    init {
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter

        // Empty terms are dropped; if none remain, no trending header is added either.
        val trendingSearches = FlipboardManager.instance.trendingSearches.filter { it.isNotEmpty() }
        if (trendingSearches.isNotEmpty()) {
            suggestions.add(SuggestedSearchItem(context.getString(R.string.trending_searches), true, SuggestedSearchItem.TYPE_TRENDING))
            suggestions.addAll(trendingSearches.map { SuggestedSearchItem(it, false, SuggestedSearchItem.TYPE_TRENDING) })
        }
        loadSuggestions()

        // Reloading on each LoadingState picks up recent queries saved after this view was
        // created.
        LifecycleBinder.bind(SearchAnalytics.stateSubject, recyclerView)
                .filter { it is SearchAnalytics.SearchState.LoadingState }
                .doOnNext { loadSuggestions() }
                .subscribe()
    }

    fun clearHistory() {
        val prefs = SettingsPreferences.settingsPreferences
        prefs.edit().putString("recent_search_suggestions", "").apply()
        // This local variable shadows the field, so it names the current adapter list, while
        // this.suggestions below is the trending-only field.
        val suggestions = adapter.items
        // Recent rows always come first, so they occupy indices 0 to the last recent index.
        // Example: a header plus 3 queries gives last index 3 and removes 4 rows. With no recent
        // rows indexOfLast returns -1, so the count is 0.
        val itemCount = suggestions.indexOfLast { it.type == SuggestedSearchItem.TYPE_RECENT }
        adapter.items = this.suggestions
        adapter.notifyItemRangeRemoved(0, itemCount + 1)
        SearchAnalytics.trackInteract(null, null, "clear_search_history")
    }

    private fun loadSuggestions() {
        val newItems = mutableListOf<SuggestedSearchItem>()
        // Recent searches live in settingsPreferences, where SearchResultsView saves them and
        // clearHistory empties them.
        with(PreferenceDelegates) { SettingsPreferences.settingsPreferences.getStringOrNull("recent_search_suggestions") }?.let {
            // A blank value, which is what clearHistory writes, counts as having no history.
            if (it.isNotBlank()) {
                val recentlySearchedQueries: List<String> = Json.listFromString(it, object : TypeToken<List<String>>() {})
                // A header is added only when the parsed list has at least one query.
                if (recentlySearchedQueries.isNotEmpty()) {
                    newItems.add(SuggestedSearchItem(context.getString(R.string.recent_searches), true, SuggestedSearchItem.TYPE_RECENT))
                    newItems += recentlySearchedQueries.map { queryString -> SuggestedSearchItem(queryString, false, SuggestedSearchItem.TYPE_RECENT) }
                }
            }
        }
        // Trending rows always follow the recent ones, which is what clearHistory's index
        // arithmetic relies on.
        newItems += suggestions
        adapter.items = newItems
        adapter.notifyDataSetChanged()
    }

    private inner class SuggestionAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items = listOf<SuggestedSearchItem>()

        override fun getItemCount() = items.size

        // 0 = header row, 1 = suggestion row
        override fun getItemViewType(position: Int): Int {
            return if (items[position].isHeaderTitle) {
                0
            } else {
                1
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Any view type other than 1 gets a header holder.
            return if (viewType == 1) {
                ItemViewHolder(parent)
            } else {
                HeaderViewHolder(parent)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is HeaderViewHolder) {
                holder.bindTitle(items[position].itemText)
            } else if (holder is ItemViewHolder) {
                holder.bind(items[position])
            }
        }

        private inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_suggested_header, parent, false)) {
            private val titleView: TextView = itemView.findViewById<TextView>(R.id.search_suggested_header_title_text)!!
            private val clearView: TextView = itemView.findViewById<TextView>(R.id.search_suggested_header_clear_text)!!

            init {
                clearView.setOnClickListener(::onClearClick)
            }

            private fun onClearClick(view: View) {
                clearHistory()
            }

            fun bindTitle(text: String) {
                titleView.text = text
                // The clear link is chosen by comparing the title with the localized
                // recent-searches string, which shows it on the recent header only.
                clearView.visibility = if (text == context.getString(R.string.recent_searches)) View.VISIBLE else View.GONE
            }
        }

        private inner class ItemViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_suggested_item, parent, false)) {

            /**
             * Stays null until bind runs, and onClick ignores taps while it is null.
             */
            private var searchType: String? = null
            private val textView: TextView = itemView.findViewById<TextView>(R.id.search_suggested_item_text_view)!!

            init {
                itemView.setOnClickListener(::onClick)
            }

            private fun onClick(view: View) {
                searchType?.let {
                    // The callback receives the displayed text and the search type, not the item
                    // itself.
                    onItemClick?.invoke(textView.text.toString(), it)
                }
            }

            fun bind(suggestedSearchItem: SuggestedSearchItem) {
                textView.text = suggestedSearchItem.itemText
                searchType = if (suggestedSearchItem.type == SuggestedSearchItem.TYPE_RECENT) {
                    "recent_search"
                } else {
                    "trending_search"
                }
            }
        }
    }
}
