/*
 * Lists the user's followed sections, minus cover stories and any that shouldHide rejects, as
 * toggleable rows in a RecyclerView inside an inflated layout. The outer class, the adapter and
 * the view holders all share the sources list. The adapter reads it by position, a row flips its
 * item's isSelected on click, and addSection prepends a preselected item. After every toggle or
 * addition, sourcesUpdated receives the currently selected items. A tap on the search field hands
 * the picker to showSearch, which can later call addSection.
 */
package sourcepicker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.feed.text.setTextOrHide
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import flipboard.model.Image
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

class SourcePicker(
    context: Context,
    val sourcesUpdated: (List<SourceItem>) -> Unit,
    private val shouldHide: (Section) -> Boolean = { false },
    private val showSearch: (SourcePicker) -> Unit
) {
    // Inflated with no parent, so the caller must attach rootView itself.
    val rootView: View = View.inflate(context, R.layout.bag_board_sources, null)
    // addSection replaces this list rather than mutating it; the adapter and holders read it
    // through the outer instance.
    private var sources: List<SourceItem>
    private val adapter: SourceAdapter

    init {
        // Items start unselected, so sourcesUpdated is not called here. The image falls back from
        // the feed item's image to topicImage2, then to an Image wrapping imageUrl.
        sources = FlipboardManager.instance.user.sections.filter { !it.isCoverStories && !shouldHide(it) }.map {
            SourceItem(
                remoteId = it.remoteId,
                title = it.displayTitle ?: "Unknown",
                subtitle = it.description,
                image = it.feedItem?.availableImage
                    ?: it.topicImage2 ?: it.imageUrl?.let { img -> Image(null, img) },
                isRounded = !it.isMagazine
            )
        }

        // The layout must contain this RecyclerView; the !! fails at once otherwise.
        val recyclerView: RecyclerView = rootView.findViewById<RecyclerView>(R.id.bag_board_sources_recyclerview)!!
        this.adapter = SourceAdapter(context)
        recyclerView.adapter = this.adapter
        recyclerView.layoutManager = LinearLayoutManager(context)

        // The search field is optional: with no such view, no listener is set.
        rootView.findViewById<View>(R.id.bag_board_search_field)?.setOnClickListener {
            showSearch(this)
        }
    }

    /**
     * A picker of [activity]'s followed sections: [onSelectionChanged] gets the selected sources,
     * [onPickSectionPicker] is asked to open the section search.
     */
    constructor(
        activity: Context,
        onSelectionChanged: (List<SourceItem>) -> Unit,
        onPickSectionPicker: (SourcePicker) -> Unit,
    ) : this(activity, onSelectionChanged, showSearch = onPickSectionPicker)

    /** The picker's view ([rootView]). */
    val view: View
        get() = rootView

    fun addSection(section: Section) {
        val sourceItem = SourceItem(
            remoteId = section.remoteId,
            title = section.displayTitle ?: "Unknown",
            subtitle = section.description,
            image = section.feedItem?.availableImage
                ?: section.topicImage2 ?: section.imageUrl?.let { img -> Image(null, img) },
            isRounded = !section.isMagazine,
            isSelected = true
        )
        // The new item goes first and is preselected, so it is reported at once; a section already
        // in the list is added again.
        sources = listOf(sourceItem).plus(sources)
        // A whole-list refresh, since every existing position shifts by one.
        adapter.notifyDataSetChanged()
        sourcesUpdated(sources.filter { it.isSelected })
    }

    inner class SourceAdapter(private val context: Context): RecyclerView.Adapter<SourceViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SourceViewHolder(context, parent)

        override fun onBindViewHolder(holder: SourceViewHolder, position: Int) = holder.bind(sources[position])

        override fun getItemCount() = sources.size
    }

    inner class SourceViewHolder(context: Context, parent: ViewGroup): RecyclerView.ViewHolder(
        LayoutInflater.from(context).inflate(R.layout.bag_board_source, parent, false)) {

        val imageView: FLMediaView by bindView(R.id.bag_board_source_image)
        val titleView: FLTextView by bindView(R.id.bag_board_source_title)
        private val subtitleView: FLTextView by bindView(R.id.bag_board_source_subtitle)
        private val checkMarkView: View by bindView(R.id.bag_board_source_check)

        /**
         * Set by bind, so the click listener toggles whichever item the recycled holder currently
         * shows.
         */
        private var source: SourceItem? = null

        init {
            // Mutates the shared SourceItem, so a later rebind of that position shows the new
            // state. Only the check mark is updated here, without notifying the adapter.
            itemView.setOnClickListener {
                source?.let {
                    it.isSelected = !it.isSelected
                    checkMarkView.visibility = if (it.isSelected) View.VISIBLE else View.INVISIBLE
                    sourcesUpdated(sources.filter { item -> item.isSelected })
                }
            }
        }

        fun bind(source: SourceItem?) {
            this.source = source
            source?.let {
                val imageRequest = ImageLoader.with(itemView.context).forImage(it.image)
                // Without an image, the configured default magazine image is loaded; the gray
                // placeholder applies only on that branch.
                val smoothedImage = it.image?.let { img -> imageRequest.load(img) } ?: imageRequest
                    .load(ConfigManager.config.DefaultMagazineImageURLString)
                    .placeholder(R.color.gray40)
                if (it.isRounded) {
                    smoothedImage.circleCrop()
                }
                smoothedImage.into(imageView)

                titleView.text = it.title
                subtitleView.setTextOrHide(it.subtitle)
                // INVISIBLE rather than GONE keeps the check mark's space, so the row layout does
                // not shift when toggled.
                checkMarkView.visibility = if (it.isSelected) View.VISIBLE else View.INVISIBLE
            }
        }
    }
}
