/*
 * Feeds the subsection list into the bar's RecyclerView and tracks the selected position. Holders
 * report taps through onPositionSelected, which stores the new position, rebinds the previously
 * selected row and forwards the chosen link to the callback. updateSubsections replaces the list,
 * the selection and the callback together and rebinds every row.
 */
package flipboard.space

import kotlin.Function1
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.ValidSectionLink
import kotlin.Unit

class SubsectionsAdapter: RecyclerView.Adapter<SubsectionViewHolder>() {
    private var showUnderline: Boolean = true
    /**
     * NO_POSITION (-1) means nothing is selected; the bar passes -1 when no subsection id matches.
     */
    private var selectedPosition = RecyclerView.NO_POSITION
    private var onSubsectionSelected: Function1<in ValidSectionLink, Unit>? = null

    val subsections: MutableList<ValidSectionLink> = ArrayList()

    override fun getItemCount() = subsections.size

    /**
     * Each holder captures the showUnderline value in force at creation and calls back into
     * onPositionSelected.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SubsectionViewHolder(parent, showUnderline, ::onPositionSelected)

    override fun onBindViewHolder(holder: SubsectionViewHolder, position: Int) {
        holder.bind(subsections[position], position == selectedPosition)
    }

    private fun onPositionSelected(position: Int) {
        // A tap on the row that is already selected does nothing, so the callback fires only when
        // the selection changes.
        if (selectedPosition != position) {
            val previousSelectedPosition = selectedPosition
            selectedPosition = position
            // The tapped row has already recolored itself, so only the old row needs a rebind;
            // with no prior selection there is nothing to refresh.
            if (previousSelectedPosition != RecyclerView.NO_POSITION) {
                notifyItemChanged(previousSelectedPosition)
            }
            onSubsectionSelected?.invoke(subsections[position])
        }
    }

    fun updateSubsections(
        newSubsectionsList: List<ValidSectionLink>,
        selectedPosition: Int,
        onSubsectionSelected: Function1<in ValidSectionLink, Unit>
    ){
        this.onSubsectionSelected = onSubsectionSelected
        // The given index is stored as is, with no range check; -1 leaves nothing selected.
        this.selectedPosition = selectedPosition
        subsections.clear()
        subsections.addAll(newSubsectionsList)
        // Old and new lists are not compared, so every row is rebound.
        notifyDataSetChanged()
    }

    fun setShowUnderline(showUnderline: Boolean) {
        this.showUnderline = showUnderline
        // Rebinds every row so bound rows pick up the new setting.
        notifyDataSetChanged()
    }

}
