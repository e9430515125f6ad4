/*
 * Binds one stored history entry to a compact row: a title, a source-and-time subtitle and an
 * optional image, with a tap handing the entry's item to the action handler.
 */
package viewhistory

import android.text.format.DateUtils
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads2.ActionHandler
import app.feed.data.SectionItem
import app.feed.data.ValidItem
import app.feed.data.VideoItem
import com.flipboard.data.models.ValidImage
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.history.ViewHistoryEntity
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * One row of the reading history (layout generic_item_tiny): the item's picture, its title and,
 * below, where it came from and when it was read. Tapping the row opens the item again.
 */
class ViewHistoryViewHolder(
    view: View,
    private val actionHandler: ActionHandler,
    private val section: Section
) : RecyclerView.ViewHolder(view) {
    /**
     * The !! throws at construction if the inflated layout lacks any of these views.
     */
    private val imageView: FLMediaView = view.findViewById<FLMediaView>(R.id.generic_item_tiny_image)!!
    private val titleView: TextView = view.findViewById<TextView>(R.id.generic_item_tiny_title)!!
    private val subtitleView: TextView = view.findViewById<TextView>(R.id.generic_item_tiny_subtitle)!!
    /**
     * Set by bind and read by the click listener, so the one listener made at construction always
     * opens the row's current item; before the first bind a tap does nothing.
     */
    private var entity: ViewHistoryEntity? = null

    init {
        view.setOnClickListener { v ->
            entity?.let { actionHandler.onItemClicked(it.validItem, v, "view_history") }
        }
    }

    fun bind(historyEntity: ViewHistoryEntity) {
        entity = historyEntity
        titleView.text = historyEntity.title ?: historyEntity.domainName
        // Stored seconds are turned into milliseconds; minute resolution gives text such as "5
        // minutes ago".
        val readAt = DateUtils.getRelativeTimeSpanString(
            historyEntity.timeViewedSeconds * 1000,
            System.currentTimeMillis(),
            DateUtils.MINUTE_IN_MILLIS
        )
        val source = historyEntity.publisherName ?: historyEntity.domainName
        // With no publisher or domain the subtitle is the time alone; otherwise it reads like
        // "source · 2 hours ago".
        subtitleView.text = if (source.isNullOrEmpty()) readAt else "$source · $readAt"

        val image: ValidImage? = when (val item = historyEntity.validItem) {
            is ValidItem -> item.images.firstOrNull()
            is SectionItem -> item.image
            is VideoItem -> item.image
            else -> null
        }
        // Visibility is set in both branches because a recycled holder may carry the previous
        // row's state.
        if (image != null) {
            imageView.visibility = View.VISIBLE
            ImageLoader.with(itemView.context).loadImage(image).into(imageView)
        } else {
            imageView.visibility = View.GONE
        }
    }
}
