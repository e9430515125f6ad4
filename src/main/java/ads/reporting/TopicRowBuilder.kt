/*
 * Stateful row packer. Each addTopics call measures titles with a Paint and appends rows, and
 * items exposes those rows only in TOPICS_LIST mode. Nothing clears rows, so every call builds on
 * what earlier calls laid out.
 */
package ads.reporting

import android.content.Context
import android.graphics.Paint
import android.util.TypedValue
import flipboard.model.TopicInfo

/**
 * Lays topics out in rows for the topic picker: each row takes as many topics as fit across the
 * screen (at most [maxTopicsPerRow]), in the order given. [items] is what the list shows, which
 * depends on [mode]: nothing, a loading row, or the topic rows.
 */
class TopicRowBuilder(context: Context, private val maxTopicsPerRow: Int) {

    enum class DisplayMode { HIDE_ALL, LOADING, TOPICS_LIST }

    sealed class RowItem(val type: Int) {
        object LoadingItem : RowItem(TYPE_LOADING)
        class TopicRowItem(val topics: List<TopicInfo>) : RowItem(TYPE_TOPICS)
    }

    private val rows = ArrayList<RowItem.TopicRowItem>()
    /**
     * Scratch list for one layout pass, emptied at the end of each addTopics call.
     */
    private val pending = ArrayList<TopicInfo>()
    private val displayMetrics = context.resources.displayMetrics
    // A tag is its upper-cased title in 12sp type, with 16dp of padding and 8dp of margin around it.
    private val paint = Paint().apply { textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, displayMetrics) }
    private val tagExtraWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, displayMetrics)

    var mode: DisplayMode = DisplayMode.HIDE_ALL

    val items: List<RowItem>
        get() = when (mode) {
            DisplayMode.HIDE_ALL -> emptyList()
            DisplayMode.LOADING -> listOf(RowItem.LoadingItem)
            // This is the builder's own list, not a copy, so a later addTopics also changes a list
            // that items returned earlier.
            DisplayMode.TOPICS_LIST -> rows
        }

    /** Adds [topics] after those already laid out; a partly filled last row is filled first. */
    fun addTopics(topics: List<TopicInfo>) {
        val last = rows.lastOrNull()
        // Example with maxTopicsPerRow 3: given rows [A B C][D E], addTopics([F G]) removes [D E]
        // and lays out D E F G, which can give [A B C][D E F][G]. A last row that was cut short by
        // width is reopened the same way.
        if (last != null && last.topics.size < maxTopicsPerRow) {
            rows.removeAt(rows.size - 1)
            pending.addAll(last.topics)
        }
        pending.addAll(topics)
        val rowWidth = displayMetrics.widthPixels.toFloat()
        var row = ArrayList<TopicInfo>()
        var width = 0f
        for (topic in pending) {
            // Measured as the tag shows it, upper-cased, plus the fixed extra width. A null title
            // counts as the extra alone.
            val topicWidth = paint.measureText(topic.title.orEmpty().uppercase()) + tagExtraWidth
            // A row closes when it is full or when this topic would pass the screen width. The
            // isNotEmpty check places a topic wider than the screen alone on its own row.
            if (row.isNotEmpty() && (row.size == maxTopicsPerRow || width + topicWidth > rowWidth)) {
                rows.add(RowItem.TopicRowItem(row))
                row = ArrayList()
                width = 0f
            }
            row.add(topic)
            width += topicWidth
        }
        if (row.isNotEmpty()) {
            rows.add(RowItem.TopicRowItem(row))
        }
        pending.clear()
    }

    companion object {
        const val TYPE_LOADING = 1
        const val TYPE_TOPICS = 2
    }
}
