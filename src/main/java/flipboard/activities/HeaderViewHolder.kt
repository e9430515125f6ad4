/*
 * Inflates the player feed header layout and puts a row's title into its text view; bindItem casts
 * its argument, so it must be given a HeaderItem.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import app.feed.text.setTextOrHide

class HeaderViewHolder(parent: ViewGroup) : BaseItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tv_player_feed_header, parent, false)) {
  private val titleView = itemView.findViewById<TextView>(R.id.tv_player_feed_header_title)

  override fun bindItem(item: ListItem) {
    titleView.setTextOrHide((item as HeaderItem).title)
  }
}
