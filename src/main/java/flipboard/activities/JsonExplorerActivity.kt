/*
 * An activity that lets a user browse sections and feed items and read them as pretty-printed
 * JSON, going deeper by launching new copies of itself. Each launch reads a ContentScope display
 * type from the intent, plus an optional section and item through IntentExtras. onCreate switches
 * on that scope. It either fills the list with choices or section items, or turns an object into
 * JSON off the main thread and shows it in a text view. Row clicks call startJsonExplorer with a
 * narrower scope, and onDestroy removes the observers that onCreate registered.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.math.Observer
import app.math.nullIfBlank
import flipboard.json.toJsonWithGson as prettyJson
import app.ads2.IntentExtras
import flipboard.activities.ContentScope.*
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.bindView
import flipboard.gui.colorResource
import flipboard.model.FeedItem
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class JsonExplorerActivity : FlipboardActivity() {

    /**
     * Gives the generated getter the JVM name getExplorerToolbar instead of the default
     * getToolbar.
     */
    @get:JvmName("getExplorerToolbar")
    private val toolbar: FLToolbar by bindView(R.id.json_explorer_toolbar)

    private val listView: ListView by bindView(R.id.json_explorer_listview)

    private val loadingIndicator: ProgressBar by bindView(R.id.json_explorer_loading)

    private val searchView: SearchView by bindView(R.id.json_explorer_search)

    private val jsonTextView: TextView by bindView(R.id.json_explorer_json)

    /**
     * Kept as a field so onDestroy can unregister sectionListener from the same section.
     */
    private var section: Section? = null
    /**
     * Set only in SECTION scope when the section had no items and a refresh was started.
     */
    private var sectionListener: Observer<Section, Section.UpdateType, Any>? = null
    /**
     * Set only in ALL_SECTIONS scope; removed again in onDestroy.
     */
    private var lifecycleObserver: LifecycleObserver? = null
    /**
     * Set to true by loadAndDisplayJson even when the failure string was shown, so sharing can
     * still send that text.
     */
    private var jsonLoaded = false

    private val highlightColor: Int by colorResource(R.color.search_highlight)

    companion object Navigator {
        // Finds every non-overlapping match of queryTerm in an accent-stripped, lowercased copy
        // and puts background spans at the same offsets on the original text. For example, "Café
        // café" with a precomposed é becomes "cafe cafe", and "cafe" matches at 0 and 5, giving
        // spans [0,4) and [5,9). queryTerm is matched exactly as passed.
        private fun highlightTerm(charSequence: CharSequence, queryTerm: String, highlightColor: Int): CharSequence {
            var term = charSequence
            // Strip diacritics so that plain search terms match accented text
            term = Normalizer.normalize(term, Normalizer.Form.NFD)
            term = term
                    .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
                    .lowercase(Locale.getDefault())

            var start = term.indexOf(queryTerm)
            return if (start >= 0) {
                val spannable = SpannableString(charSequence)
                while (start >= 0) {
                    val spanStart = start
                    val spanEnd = start + queryTerm.length
                    spannable.setSpan(BackgroundColorSpan(highlightColor), spanStart, spanEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    // Searching again from spanEnd skips overlaps, so "aaaa" with "aa" highlights
                    // only 0..2 and 2..4.
                    start = term.indexOf(queryTerm, spanEnd)
                }
                spannable
            } else {
                // With no match, the input is returned unchanged rather than wrapped in a new
                // SpannableString.
                charSequence
            }
        }

        // The display type goes in as a Serializable extra under the key that onCreate reads back.
        // item may be null for the section-level and all-sections scopes.
        private fun startJsonExplorer(context: Context, section: Section, item: FeedItem?, displayType: ContentScope) {
            val intent = Intent(context, JsonExplorerActivity::class.java)
            with(IntentExtras) {
                intent.putSection(section)
                intent.putItem(item)
            }
            intent.putExtra("extra_display_type", displayType)
            context.startActivity(intent)
        }
    }

    override fun getScreenName(): String? = "json_explorer"

    /**
     * Hides the list and shows the spinner, turns the object into JSON on the IO dispatcher, then
     * sets the text on the main thread. A null object or a null result shows the failure string.
     * The coroutine belongs to lifecycleScope, so it is cancelled if the activity is destroyed
     * first.
     */
    private fun loadAndDisplayJson(what: Any?) {
        lifecycleScope.launch {
            gesturesEnabled = false
            listView.visibility = View.GONE
            loadingIndicator.visibility = View.VISIBLE

            val text = withContext(Dispatchers.IO) { what?.prettyJson() }
            jsonTextView.text = text
                    ?: getString(R.string.json_explorer_json_loading_failed)

            loadingIndicator.visibility = View.GONE
            jsonLoaded = true
        }
    }

    /**
     * Each clicked item reopens in ITEM scope, which shows its JSON or, for a group, its child
     * items.
     */
    private fun showItems(section: Section, items: List<FeedItem>) {
        listView.apply {
            adapter = FeedItemAdapter(items)
            setOnItemClickListener { parent, _, position, _ ->
                JsonExplorerActivity.startJsonExplorer(this@JsonExplorerActivity, section, parent.getItemAtPosition(position) as FeedItem, ITEM)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // From Tiramisu on, the typed getSerializableExtra overload is used; older versions cast
        // the untyped result and get null on a mismatch.
        val displayType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra("extra_display_type", ContentScope::class.java)
        } else {
            intent.getSerializableExtra("extra_display_type") as? ContentScope
        }
        // A launch without a valid display type closes before any layout is set.
        if (displayType == null) {
            finish()
            return
        }
        setContentView(R.layout.json_explorer)
        setSupportActionBar(toolbar)
        toolbar.addMenuItemClickListener {
            when (it.itemId) {
                R.id.json_explorer_menu_share -> {
                    Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, jsonTextView.text.toString())
                    }.also {
                        startActivity(Intent.createChooser(it, null))
                    }
                    true
                }
                else -> false
            }
        }

        // Both extras may be null. Each scope branch below throws IllegalArgumentException for the
        // ones it needs.
        val section = with(IntentExtras) { intent.getSection() }
        this.section = section
        val item = with(IntentExtras) { intent.getFeedItem() }
        when (displayType) {
            TOP -> {
                val section = section ?: throw IllegalArgumentException("Missing section metadata")
                val item = item ?: throw IllegalArgumentException("Missing item metadata")

                toolbar.setTitle(R.string.json_explorer)
                // The top menu always offers three scopes; commentary is added only when global or
                // profileMetrics is present.
                val options = buildList<ContentScope> {
                    add(ALL_SECTIONS)
                    add(SECTION)
                    add(ITEM)
                    if (item.commentary.global != null || item.commentary.profileMetrics != null) {
                        add(ITEM_COMMENTARY)
                    }
                }
                val adapter = JsonExplorerAdapter(section, item, options)
                listView.adapter = adapter
                listView.setOnItemClickListener { _, _, position, _ ->
                    JsonExplorerActivity.startJsonExplorer(this@JsonExplorerActivity, section, item, adapter.getItem(position))
                }
            }
            ALL_SECTIONS -> {
                toolbar.setTitle(R.string.json_explorer)
                // Selecting a section opens it in SECTION scope with no item.
                val adapter = SectionListAdapter(FlipboardManager.instance.sections)
                listView.adapter = adapter
                listView.setOnItemClickListener { _, _, position, _ ->
                    JsonExplorerActivity.startJsonExplorer(this@JsonExplorerActivity, adapter.getItem(position), null, SECTION)
                }
                // Refreshes the rows on each resume, so changes to the section list made while
                // away are shown.
                val lifecycleObserver = object : DefaultLifecycleObserver {
                    override fun onResume(owner: LifecycleOwner) {
                        adapter.notifyDataSetChanged()
                    }
                }
                this.lifecycle.addObserver(lifecycleObserver)
                this.lifecycleObserver = lifecycleObserver
            }
            SECTION -> {
                val section = section ?: throw IllegalArgumentException("Missing section metadata")
                toolbar.title = section.displayTitle
                // The header opens ITEM scope with a null item, which shows the section's
                // tocSection JSON instead of an item.
                listView.addHeaderView(Button(this).apply {
                    setText(R.string.json_explorer_section_metadata_button_text)
                    setOnClickListener { startJsonExplorer(this@JsonExplorerActivity, section, null, ITEM) }
                })

                val items = section.items
                // With no items yet, a listener waits for the refresh started below. It ignores
                // every update type except END_UPDATE, then switches to the main thread before
                // touching views.
                if (items.isEmpty()) {
                    loadingIndicator.visibility = View.VISIBLE
                    val listener = Observer<Section, Section.UpdateType, Any> { _, eventArgs, _ ->
                        if (eventArgs == Section.UpdateType.END_UPDATE) {
                            FlipboardManager.instance.runOnMainThread {
                                loadingIndicator.visibility = View.GONE
                                showItems(section, section.items)
                            }
                        }
                    }
                    sectionListener = listener
                    section.addObserver(listener)
                    FeedUpdater.refreshSection(section, true, false)
                } else {
                    showItems(section, items)
                }
            }
            ITEM -> {
                val section = section ?: throw IllegalArgumentException("Missing section metadata")

                // A null item shows section metadata, a group lists its children, and anything
                // else shows its JSON with search.
                if (item == null) {
                    loadAndDisplayJson(section.tocSection)
                    toolbar.title = section.displayTitle
                } else if (item.isGroup) {
                    toolbar.title = item.title
                    showItems(section, item.items ?: emptyList())
                } else {
                    toolbar.title = item.title?.nullIfBlank() ?: getString(R.string.json_explorer_item_title_empty)
                    loadAndDisplayJson(item)
                    searchView.visibility = View.VISIBLE
                    searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                        override fun onQueryTextChange(newText: String): Boolean {
                            // Queries that are blank or shorter than 3 characters leave the text
                            // unchanged, so "ab" does nothing and "abc" highlights.
                            if (!newText.isBlank() && newText.length >= 3) {
                                jsonTextView.text = jsonTextView.text?.let { highlightTerm(it, newText, highlightColor) }
                            }
                            return true
                        }

                        override fun onQueryTextSubmit(query: String): Boolean {
                            // Submit is consumed with no action; highlighting happens only while
                            // typing.
                            return true
                        }
                    })
                }
            }
            ITEM_COMMENTARY -> {
                // Shows only the item's commentary JSON; unlike ITEM scope, no section is
                // required.
                val item = item ?: throw IllegalArgumentException("Missing item metadata")

                toolbar.title = item.title?.nullIfBlank() ?: getString(R.string.json_explorer_item_title_empty)
                loadAndDisplayJson(item.commentary)
                searchView.visibility = View.VISIBLE
                searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextChange(newText: String): Boolean {
                        if (!newText.isBlank() && newText.length >= 3) {
                            jsonTextView.text = jsonTextView.text?.let { highlightTerm(it, newText, highlightColor) }
                        }
                        return true
                    }

                    override fun onQueryTextSubmit(query: String): Boolean {
                        return true
                    }
                })
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.json_explorer_menu, menu)
        return true
    }

    override fun onDestroy() {
        // Unregisters from the section, so the section no longer holds a reference to this
        // finished activity.
        sectionListener?.let { section?.removeObserver(it) }
        lifecycleObserver?.let { lifecycle.removeObserver(it) }
        lifecycleObserver = null
        super.onDestroy()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Share stays disabled until JSON has been loaded; the list-only scopes never load JSON,
        // so it stays off there.
        menu.findItem(R.id.json_explorer_menu_share)?.isEnabled = jsonLoaded
        return super.onPrepareOptionsMenu(menu)
    }

    override fun applyOrientation() {
        // Lets this screen follow the user's rotation setting instead of whatever applyOrientation
        // would otherwise apply.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
    }
}
