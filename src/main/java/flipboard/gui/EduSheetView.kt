/*
 * A ConstraintLayout with the EDU sheet style that inflates the edu_sheet layout into itself. It
 * exposes the title, the description and the two action buttons that EduSheetDialog fills in.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.core.R

class EduSheetView
@JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(
    context,
    attrs,
    defStyleAttr,
    R.style.Flipboard_EDUSheet
) {

    val titleTextView: TextView by bindView(R.id.edu_sheet_title)
    val descriptionTextView: TextView by bindView(R.id.edu_sheet_description)
    val actionButtonPrimary: IconButton by bindView(R.id.edu_sheet_action_primary)
    val actionButtonSecondary: IconButton by bindView(R.id.edu_sheet_action_secondary)

    init {
        // Using this as the root attaches the inflated views, so the bound fields can find them by
        // id.
        LayoutInflater.from(context).inflate(R.layout.edu_sheet, this)
    }
}
