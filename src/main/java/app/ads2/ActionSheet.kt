/*
 * Builds a BottomSheetDialog whose rows (titles, items, dividers, header, custom views) go into
 * one vertical LinearLayout as the builder methods are called. The first show call wraps that
 * layout in a ScrollView and puts the loading indicator below it, plus the confirm button if it
 * already exists; later show calls reuse that content. The dismissOnTap flag, fixed by create or
 * newStyle, decides whether an item tap also closes the dialog, and a row's dismissOnClick can
 * only narrow it. Set up the confirm button before the first show, or it never appears.
 */
package app.ads2

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import com.google.android.material.bottomsheet.BottomSheetDialog
import common.ActionItemViewHolder
import flipboard.core.R

/**
 * A bottom sheet of tappable rows: an optional title, items (optionally checked) and dividers.
 * A sheet from [create] closes when an item is tapped; a sheet from [newStyle] stays open, so the
 * item's action can ask a follow-up question and close it itself ([dismiss]).
 *
 * A sheet can also carry a header text (with clickable links), a loading indicator while its rows
 * are still being fetched, rows of any view ([addView]) and a confirm button: sheets whose rows
 * only collect choices apply them when the user confirms ([setOnConfirmClickListener]).
 */
class ActionSheet private constructor(private val context: Context, private val dismissOnTap: Boolean) {
    /**
     * One dialog per sheet, so show and dismiss can be called repeatedly on the same content.
     */
    private val dialog = BottomSheetDialog(context)
    /**
     * Holds every row in display order; titles and the header are inserted at index 0, and
     * everything else is appended.
     */
    private val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    /**
     * 16dp in pixels, computed once at construction.
     */
    private val padding = dp(16)
    /**
     * Kept outside rows: show places it below the scroll view, so it stays visible however long
     * the rows are.
     */
    private val loadingView = ProgressBar(context).apply {
        isIndeterminate = true
        visibility = View.GONE
    }
    /**
     * Remembered so that a second setHeader changes this view's text instead of adding another
     * header.
     */
    private var headerView: TextView? = null
    /**
     * Created by the first setOnConfirmClickListener; it reaches the screen only if it exists when
     * show first builds the content.
     */
    private var confirmButton: Button? = null

    /**
     * Converts dp to pixels for this screen and truncates: at density 2.0, dp(16) is 32; at 1.5,
     * dp(1) is 1.5 and becomes 1.
     */
    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), context.resources.displayMetrics).toInt()

    fun setTitle(@StringRes titleRes: Int): ActionSheet = apply {
        val title = TextView(context).apply {
            setText(titleRes)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            setPadding(padding, padding, padding, padding / 2)
        }
        // Index 0 puts the title above the existing rows. A second title goes above the first, and
        // a header created later goes above both.
        rows.addView(title, 0)
    }

    fun addItem(@StringRes textRes: Int, checked: Boolean = false, callback: () -> Unit): ActionSheet = apply {
        val row = CheckedTextView(context).apply {
            setText(textRes)
            isChecked = checked
            // Unchecked rows get no check mark drawable at all, so they show no empty box.
            if (checked) {
                setCheckMarkDrawable(android.R.drawable.checkbox_on_background)
            }
            gravity = Gravity.CENTER_VERTICAL
            minHeight = dp(48)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setPadding(padding, 0, padding, 0)
            setOnClickListener {
                // The callback runs before dismissing, so it can still use the open sheet; on a
                // newStyle sheet it must call dismiss itself.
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
        // Placed the same way as the resource title: inserted at index 0.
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
        // The row is a vertical column, so the subtitle sits below the title and the whole column
        // takes the tap.
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(48)
            setPadding(padding, dp(8), padding, dp(8))
            addView(TextView(context).apply {
                text = title
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                // The icon keeps its intrinsic size and is drawn on the start side, 8dp from the
                // text.
                if (icon != null) {
                    setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null)
                    compoundDrawablePadding = dp(8)
                }
            })
            if (subtitle != null) {
                addView(TextView(context).apply {
                    text = subtitle
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                    // Only the subtitle is tinted; without a subtitle the color is unused.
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
        // Appended, so rows added later appear below it.
        rows.addView(view)
    }

    fun addDivider(): ActionSheet = apply {
        val divider = View(context).apply { setBackgroundColor(0x1F000000) }
        // 1dp tall and as wide as the sheet.
        rows.addView(divider, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)))
    }

    /** Shows [header] above the rows (replacing an earlier header); its links can be tapped. */
    fun setHeader(header: CharSequence): ActionSheet = apply {
        // The first call creates the header and inserts it at index 0. Later calls only change its
        // text, so it keeps that position even if titles are inserted above it afterwards.
        val view = headerView ?: TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setPadding(padding, padding, padding, padding / 2)
            movementMethod = LinkMovementMethod.getInstance()
            headerView = this
            rows.addView(this, 0)
        }
        view.text = header
    }

    /**
     * A row with [text], the [enabledIcon] and, when given, the small badge of the service that the
     * action goes to ([disabledIcon], an icon URL). With [dismissOnClick] false the row can be
     * ticked and the sheet stays open; [onTap] gets the row.
     */
    fun addItemWithText(
        text: CharSequence,
        enabledIcon: Drawable? = null,
        disabledIcon: String? = null,
        dismissOnClick: Boolean = true,
        onTap: (ActionItemViewHolder) -> Unit,
    ): ActionSheet = apply {
        val holder = newItemHolder()
        holder.titleView.text = text
        holder.setIcon(enabledIcon)
        holder.setBadgeUrl(disabledIcon)
        if (!dismissOnClick) {
            holder.setSelectable()
        }
        addActionRow(holder, dismissOnClick, onTap)
    }

    /** A new, not yet added row for this sheet; see [addActionRow]. */
    fun newItemHolder(): ActionItemViewHolder = ActionItemViewHolder(rows)

    /** Adds the row [holder]; a tap runs [onTap] and, when [dismissOnClick], closes a menu sheet. */
    fun addActionRow(holder: ActionItemViewHolder, dismissOnClick: Boolean, onTap: (ActionItemViewHolder) -> Unit) {
        // A tap closes the sheet only if both the row's dismissOnClick and the sheet's
        // dismissOnTap are true, so rows on a newStyle sheet never close it here.
        holder.root.setOnClickListener {
            onTap(holder)
            if (dismissOnClick && dismissOnTap) {
                dismiss()
            }
        }
        rows.addView(holder.root)
    }

    /** Adds a row made by the caller (for example from [inflateView]); the same as [setCustomView]. */
    fun addView(view: View): ActionSheet = apply {
        rows.addView(view)
    }

    /** Adds a row made by the caller; the same as [addView]. */
    fun addItem(view: View): ActionSheet = addView(view)

    /** Shows or hides the loading indicator below the rows. */
    fun setLoading(loading: Boolean): ActionSheet = apply {
        // The indicator is the same view before and after show, so this can be called at any time,
        // including while the sheet is open.
        loadingView.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /** The same as [setLoading]. */
    fun setLoadingVisible(visible: Boolean): ActionSheet = setLoading(visible)

    /**
     * Shows a confirm button under the rows; tapping it runs [listener] with the button. The
     * listener closes the sheet itself once it has applied the choices.
     */
    fun setOnConfirmClickListener(listener: (View) -> Unit): ActionSheet = apply {
        // Later calls reuse the same button and only replace its listener.
        val button = confirmButton ?: Button(context).apply {
            setText(R.string.confirm_button)
            confirmButton = this
        }
        // The button never closes the sheet on its own; the listener must call dismiss.
        button.setOnClickListener { listener(it) }
    }

    /** Runs [listener] when the user closes the sheet without choosing (back, tap outside). */
    fun setOnCancelListener(listener: (DialogInterface) -> Unit): ActionSheet = apply {
        // Cancel (back or a tap outside) is a separate event from dismiss; a cancelled sheet is
        // also dismissed.
        dialog.setOnCancelListener { listener(it) }
    }

    fun setOnDismissListener(listener: () -> Unit): ActionSheet = apply {
        // Runs on every close, whether it comes from an item tap, dismiss or cancel.
        dialog.setOnDismissListener { listener() }
    }

    fun show() {
        // rows has no parent only before the first show. After that the built content is kept and
        // the dialog is just shown again, so rows added later still appear, but a confirm button
        // created later does not.
        if (rows.parent == null) {
            val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            // Weight 1 lets the scroll view shrink and scroll, leaving room below it for the
            // loading indicator and the button.
            content.addView(ScrollView(context).apply { addView(rows) },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            content.addView(loadingView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER_HORIZONTAL })
            confirmButton?.let {
                content.addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).apply { setMargins(padding, padding / 2, padding, padding) })
            }
            dialog.setContentView(content)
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

/**
 * A row with the text [textRes] and the icon [enabledIcon]; [disabledIcon] (when not 0) is the
 * icon the row shows while its action is turned off (see ActionItemViewHolder.setActionEnabled). With [dismissOnClick] false the row can be ticked and the sheet stays open;
 * [onTap] gets the row. (An extension, so that the member addItem(textRes) { } keeps its meaning.)
 */
fun ActionSheet.addItem(
    @StringRes textRes: Int,
    enabledIcon: Int = 0,
    disabledIcon: Int = 0,
    dismissOnClick: Boolean = true,
    onTap: (ActionItemViewHolder) -> Unit,
): ActionSheet = apply {
    // This extension is reached only when the member addItem can't take the call, for example when
    // an icon Int comes second or the icons are named; addItem(textRes) { } goes to the member.
    val holder = newItemHolder()
    holder.titleView.setText(textRes)
    holder.setIconRes(enabledIcon, disabledIcon)
    if (!dismissOnClick) {
        holder.setSelectable()
    }
    addActionRow(holder, dismissOnClick, onTap)
}
