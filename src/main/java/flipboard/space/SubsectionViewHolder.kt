/*
 * Shows one subsection title in the topic subsections bar and colors the text and the optional
 * underline by selection state. The adapter sets that state through bind. A tap marks this row
 * selected at once, then passes its adapter position to the callback so the adapter can update the
 * old selection.
 */
package flipboard.space

import kotlin.Function1
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.feed.text.UiUtils
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import kotlin.Unit

class SubsectionViewHolder(
    parent: ViewGroup,
    private val showUnderline: Boolean,
    private val onPositionSelected: Function1<in Int, Unit>
) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(
        R.layout.topic_space_subsections_bar_title,
        parent,
        false
    )
) {
    /**
     * Theme colors are resolved once when the holder is created, not on each bind.
     */
    private val selectedColor = UiUtils.resolveThemeColor(
        itemView.getContext(),
        R.attr.textPrimary
    )
    private val unselectedColor = UiUtils.resolveThemeColor(
        itemView.getContext(),
        R.attr.textTertiary
    )
    private val titleView: TextView = itemView.findViewById(
        R.id.topic_space_subsections_bar_title_text
    )
    private val underlineView: View = itemView.findViewById(
        R.id.topic_space_subsections_bar_title_underline
    )

    init {
        titleView.setOnClickListener {
            val position = bindingAdapterPosition
            // A tap that arrives while the holder has no adapter position, such as during removal
            // or a pending layout, is ignored.
            if (position == RecyclerView.NO_POSITION) return@setOnClickListener
            // Recolors this row right away; the previously selected row is refreshed by the
            // adapter through the callback.
            updateColors(true)
            onPositionSelected.invoke(position)
        }
    }

    private fun updateColors(selected: Boolean) {
        titleView.setTextColor(if (selected) selectedColor else unselectedColor)
        // INVISIBLE rather than GONE keeps the underline's space, so the title does not shift when
        // the selection changes.
        underlineView.visibility = if (showUnderline && selected) View.VISIBLE else View.INVISIBLE
    }

    fun bind(subsection: ValidSectionLink, isSelected: Boolean) {
        updateColors(isSelected)
        titleView.text = subsection.title
    }
}
