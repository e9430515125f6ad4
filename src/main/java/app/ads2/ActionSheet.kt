package app.ads2

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.CheckedTextView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.StringRes
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * A bottom sheet of tappable rows: an optional title, items (optionally checked) and dividers.
 * A sheet from [create] closes when an item is tapped; a sheet from [newStyle] stays open, so the
 * item's action can ask a follow-up question and close it itself ([dismiss]).
 */
class ActionSheet private constructor(private val context: Context, private val dismissOnTap: Boolean) {
    private val dialog = BottomSheetDialog(context)
    private val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val padding = dp(16)

    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), context.resources.displayMetrics).toInt()

    fun setTitle(@StringRes titleRes: Int): ActionSheet = apply {
        val title = TextView(context).apply {
            setText(titleRes)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            setPadding(padding, padding, padding, padding / 2)
        }
        rows.addView(title, 0)
    }

    fun addItem(@StringRes textRes: Int, checked: Boolean = false, callback: () -> Unit): ActionSheet = apply {
        val row = CheckedTextView(context).apply {
            setText(textRes)
            isChecked = checked
            if (checked) {
                setCheckMarkDrawable(android.R.drawable.checkbox_on_background)
            }
            gravity = Gravity.CENTER_VERTICAL
            minHeight = dp(48)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setPadding(padding, 0, padding, 0)
            setOnClickListener {
                callback()
                if (dismissOnTap) {
                    dismiss()
                }
            }
        }
        rows.addView(row)
    }

    fun addDivider(): ActionSheet = apply {
        val divider = View(context).apply { setBackgroundColor(0x1F000000) }
        rows.addView(divider, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)))
    }

    fun setOnDismissListener(listener: () -> Unit): ActionSheet = apply {
        dialog.setOnDismissListener { listener() }
    }

    fun show() {
        if (rows.parent == null) {
            dialog.setContentView(ScrollView(context).apply { addView(rows) })
        }
        dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }

    companion object {
        /** A menu: tapping an item runs it and closes the sheet. */
        @JvmStatic
        fun create(context: Context): ActionSheet = ActionSheet(context, true)

        /** A sheet whose item actions close it themselves. */
        @JvmStatic
        fun newStyle(context: Context): ActionSheet = ActionSheet(context, false)
    }
}
