package app.ads2

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Gravity
import android.view.View
import android.widget.CheckedTextView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.LayoutRes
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

    /** A menu sheet like [create]: tapping an item runs it and closes the sheet. */
    constructor(context: Context) : this(context, true)

    fun setTitle(title: CharSequence?): ActionSheet = apply {
        val titleView = TextView(context).apply {
            text = title
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            setPadding(padding, padding, padding, padding / 2)
        }
        rows.addView(titleView, 0)
    }

    /** An item with a title and, below it, an optional smaller subtitle, both from resources. */
    fun addResourceItem(@StringRes titleRes: Int, @StringRes subtitleRes: Int? = null, callback: () -> Unit): ActionSheet =
        addTextItem(context.getString(titleRes), subtitleRes?.let { context.getString(it) }, callback = callback)

    /**
     * An item with [title] and an optional [subtitle] below it; [color] tints the subtitle and
     * [icon] stands before the title.
     */
    fun addTextItem(
        title: CharSequence,
        subtitle: CharSequence? = null,
        color: Int? = null,
        icon: Drawable? = null,
        callback: () -> Unit,
    ): ActionSheet = apply {
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(48)
            setPadding(padding, dp(8), padding, dp(8))
            addView(TextView(context).apply {
                text = title
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                if (icon != null) {
                    setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null)
                    compoundDrawablePadding = dp(8)
                }
            })
            if (subtitle != null) {
                addView(TextView(context).apply {
                    text = subtitle
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                    color?.let { setTextColor(it) }
                })
            }
            setOnClickListener {
                callback()
                if (dismissOnTap) {
                    dismiss()
                }
            }
        }
        rows.addView(row)
    }

    /** Inflates [layoutRes] for this sheet, to be given to [setCustomView]. */
    fun inflateView(@LayoutRes layoutRes: Int): View = LayoutInflater.from(context).inflate(layoutRes, rows, false)

    /** Shows [view] below the title and items. */
    fun setCustomView(view: View): ActionSheet = apply {
        rows.addView(view)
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
