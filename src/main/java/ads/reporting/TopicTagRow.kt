/*
 * Creates a fixed number of tag views once, so a recycled row can show any shorter group of topics
 * by hiding the rest.
 */
package ads.reporting

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.TopicTagView

/**
 * One centred row of the topic picker, with room for [maxTopicsPerRow] topic tags; the tags that
 * a row does not use are hidden by whoever binds it.
 */
class TopicTagRow(context: Context, maxTopicsPerRow: Int) : LinearLayout(context) {

    val topicTagViews: List<TopicTagView>

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_HORIZONTAL
        // RecyclerView.LayoutParams fit only a RecyclerView parent.
        layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        val inflater = LayoutInflater.from(context)
        // Inflating with attachToRoot false takes the row's layout params. Each view is then added
        // in turn, so topicTagViews[i] is the i-th child.
        topicTagViews = List(maxTopicsPerRow) {
            (inflater.inflate(R.layout.simple_topic_tag_view, this, false) as TopicTagView).also { addView(it) }
        }
    }
}
