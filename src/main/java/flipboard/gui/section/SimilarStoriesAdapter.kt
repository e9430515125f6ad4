/*
 * RecyclerView adapter that lists similar stories under one header row: position 0 is the header
 * and position n shows items[n - 1]. Tapping a story opens it in the given section and records a
 * round-up usage event.
 */
package flipboard.gui.section

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.usage.UsageEvents
import flipboard.core.R
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.Section
import app.ads2.flipboardActivity

class SimilarStoriesAdapter(private val context: Context, private val section: Section, private val items: List<FeedItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.similar_story_header, parent, false))

    class StoryViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.similar_story, parent, false)) {
        val storyTitle: TextView by bindView(R.id.similar_story_title)
        val storyPublisher: TextView by bindView(R.id.similar_story_publisher)
        val similarStoryView: View by bindView(R.id.similar_story_view)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) HeaderViewHolder(parent) else StoryViewHolder(parent)
    }

    override fun getItemCount(): Int {
        // One extra slot for the header, so an empty list still shows the header.
        return items.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) 0 else 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is StoryViewHolder) {
            val index = position - 1
            val item = items[index]
            holder.storyTitle.text = item.strippedTitle
            // Titles that are image URLs are not shown as the publisher
            val source = if (item.authorSectionLink?.title?.startsWith("cdn.example") == true) null else item.authorSectionLink?.title
            // Falls back to the attribution source name when the link title is missing or was
            // dropped by the prefix check.
            val publisher = source ?: FeedItemAttribution.getSourceName(item)
            holder.storyPublisher.text = publisher
            holder.similarStoryView.setOnClickListener {
                item.toValidItem()?.let {
                    // index + 1 equals the adapter position, counting the header.
                    ItemOpener.openItem(validItem = it, section = section, index = index + 1, activity = holder.similarStoryView.flipboardActivity, considerDetailAsRoot = false, animateFrom = holder.similarStoryView, source = "story_roundup")
                }
                // Tracked even when the item cannot be converted to a valid item and nothing
                // opens.
                UsageEvents.trackRoundUpEnter(section, item, position)
            }
        }
    }
}
