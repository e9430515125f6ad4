/*
 * Builds a search screen in code: an EditText, with an optional clear button, above a ListView
 * filled by the inner adapter. Text from the field is debounced and trimmed, then sent as a search
 * request. The hits replace the shared results list on the main thread, and then the adapter
 * redraws. The adapter and the click handler both pick initialSections whenever results is empty,
 * so a row position means the same entry in both. A tapped row becomes a Section, the keyboard is
 * hidden and the section goes to onSectionSelected.
 */
package flipboard.gui.search

import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import app.feed.text.UiUtils
import app.math.observeMain
import app.math.subscribeOnIo
import app.rx.ApiSubscriber
import app.rx.LifecycleBinder
import com.jakewharton.rxbinding4.widget.textChanges
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.SearchResultItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit

/**
 * A search for feeds (topics, magazines, people) to pick one: a search field over the list of
 * results; tapping a result gives its section to [onSectionSelected]. [initialSection], when
 * given, is listed before anything is typed; [showRemoveButton] puts a button that clears the
 * field beside it.
 */
class SectionSearchPresenter(
    private val activity: FlipboardActivity,
    initialSection: Section?,
    showRemoveButton: Boolean,
    private val onSectionSelected: (Section) -> Unit,
) {
    /**
     * Written only in doOnNext after observeMain, so it changes on the main thread where the
     * adapter reads it. An empty list means the initial sections are shown.
     */
    private var results: List<SearchResultItem> = emptyList()
    /**
     * Holds zero or one section, since listOfNotNull drops a null initialSection.
     */
    private val initialSections: List<Section> = listOfNotNull(initialSection)
    private val adapter = ResultsAdapter()
    private val searchField = EditText(activity).apply {
        setHint(R.string.add_more_search_title)
        inputType = InputType.TYPE_CLASS_TEXT
        setSingleLine()
    }

    val view: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        val fieldRow = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(searchField, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            if (showRemoveButton) {
                addView(ImageButton(activity).apply {
                    setImageResource(R.drawable.icon_clear)
                    setBackgroundColor(0)
                    contentDescription = activity.getString(R.string.cancel_button)
                    // Clearing the text emits through textChanges, so after the debounce the empty
                    // query empties results and the list falls back to the initial sections.
                    setOnClickListener { searchField.setText(null) }
                })
            }
        }
        addView(fieldRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(ListView(activity).apply {
            // The qualified name is needed because inside apply a bare adapter would be the
            // ListView's own property.
            adapter = this@SectionSearchPresenter.adapter
            setOnItemClickListener { _, _, position, _ -> onResultClicked(position) }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    init {
        // A search goes out once typing pauses for 250 ms; a failed search shows no results.
        LifecycleBinder.bindTo(searchField.textChanges(), view)
            .debounce(250, TimeUnit.MILLISECONDS)
            .map { it.toString().trim() }
            .switchMap { query ->
                if (query.isEmpty()) {
                    // An empty query, such as a field of only spaces after trim, makes no request
                    // and empties the results.
                    Observable.just(emptyList())
                } else {
                    // switchMap drops a search still in flight when a newer query arrives, so an
                    // older reply can't overwrite newer results. Hits from every category are
                    // flattened in order, and those without a remoteid are dropped.
                    FlipboardManager.instance.flapClient.searchForYou(query, RESULT_COUNT)
                        .subscribeOnIo()
                        .map { categories -> categories.flatMap { it.searchResultItems.orEmpty() }.filter { it.remoteid != null } }
                        .onErrorReturnItem(emptyList())
                }
            }
            .observeMain()
            .doOnNext { items ->
                results = items
                // A search with no hits or a failed request leaves results empty, so the list
                // shows the initial sections again.
                adapter.notifyDataSetChanged()
            }
            .subscribe(ApiSubscriber())
        searchField.requestFocus()
        UiUtils.showKeyboard(searchField)
    }

    private fun onResultClicked(position: Int) {
        val section = if (results.isEmpty()) {
            initialSections.getOrNull(position)
        } else {
            // remoteid is non-null here because of the filter. The user's existing section with
            // that id is reused; otherwise a new Section is built from the item.
            results.getOrNull(position)?.let { item ->
                FlipboardManager.instance.user.findSectionByRemoteId(item.remoteid.toString()) ?: Section(item)
            }
        } ?: return
        UiUtils.hideKeyboard(searchField)
        onSectionSelected(section)
    }

    private inner class ResultsAdapter : BaseAdapter() {
        /**
         * getCount, getItem and getView branch on results.isEmpty() just as onResultClicked does.
         * Changing one alone would make a tap pick a different entry than the row shows.
         */
        override fun getCount(): Int = if (results.isEmpty()) initialSections.size else results.size

        override fun getItem(position: Int): Any =
            if (results.isEmpty()) initialSections[position] else results[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = convertView ?: View.inflate(activity, android.R.layout.simple_list_item_2, null)
            val (title, subtitle) = if (results.isEmpty()) {
                val section = initialSections[position]
                section.displayTitle to section.description
            } else {
                val item = results[position]
                // The subtitle is the first non-null of description, magazineAuthor and feedType.
                item.title to (item.description ?: item.magazineAuthor ?: item.feedType)
            }
            row.findViewById<TextView>(android.R.id.text1).text = title
            row.findViewById<TextView>(android.R.id.text2).text = subtitle
            return row
        }
    }

    private companion object {
        const val RESULT_COUNT = 20
    }
}
