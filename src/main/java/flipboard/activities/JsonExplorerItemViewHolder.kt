/*
 * Inflates one json explorer row from parent's context without attaching it, then looks up its
 * image, title and subtitle views once so callers can fill them directly.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLMediaView

class JsonExplorerItemViewHolder(parent: ViewGroup) {
    val itemView: View = LayoutInflater.from(parent.context).inflate(R.layout.json_explorer_item_row, parent, false)
    val imageView: FLMediaView = itemView.requireViewById(R.id.json_explorer_item_row_image)
    val titleView: TextView = itemView.requireViewById(R.id.json_explorer_item_row_title)
    val subtitleView: TextView = itemView.requireViewById(R.id.json_explorer_item_row_subtitle)
}
