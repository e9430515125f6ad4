/*
 * Inflates the no-more-videos layout for a row. Binding does nothing because the item carries no
 * data.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.core.R

class NoMoreVideosViewHolder(parent: ViewGroup) : BaseItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tv_player_no_more_videos, parent, false)) {
    override fun bindItem(item: ListItem)=Unit
}
