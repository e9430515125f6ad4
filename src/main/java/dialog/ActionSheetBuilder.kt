/*
 * A dialog fragment configured through setters that write into its arguments Bundle. Each text
 * lives under its key either as a CharSequence or as a resource id under the key plus "_res".
 * putText and putRes each remove the other form, so the last setter wins, and text() reads the
 * string first, then the resource. onCreateDialog reads the Bundle back into a
 * MaterialAlertDialogBuilder and wires button, item, show, cancel and dismiss events to the
 * listener. Setters that run after the dialog was created do not change the visible dialog.
 */
package dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.annotation.StringRes
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * A dialog fragment built with setters before it is shown: title, message or a single-choice item
 * list, up to three buttons, and a [DialogActionListener] for the results. Texts may be given as
 * strings or as string resources; resources are resolved when the dialog is created. Everything
 * but the listener is kept in the fragment's arguments, so a recreated dialog shows the same
 * content.
 *
 * Tapping a button or an item reports it to the listener and closes the dialog.
 */
open class ActionSheetBuilder : BaseDialogFragment() {

    /** Receives the dialog's results. Not kept across recreation of the fragment. */
    var listener: DialogActionListener? = null
        /**
         * Renamed for Java because the property setter would have the same JVM signature as
         * setListener(DialogActionListener?).
         */
        @JvmName("updateListener") set

    /**
     * Creates and attaches an empty Bundle on first use, so reads before any setter find nothing
     * instead of failing.
     */
    private val args: Bundle
        get() = arguments ?: Bundle().also { arguments = it }

    var title: CharSequence?
        get() = text(KEY_TITLE)
        /**
         * Renamed so the setter does not clash with setTitle(CharSequence?) on the JVM.
         */
        @JvmName("updateTitle") set(value) = putText(KEY_TITLE, value)

    var message: CharSequence?
        get() = text(KEY_MESSAGE)
        /**
         * Renamed so the setter does not clash with setMessage(CharSequence?) on the JVM.
         */
        @JvmName("updateMessage") set(value) = putText(KEY_MESSAGE, value)

    /**
     * No rename is needed here because the button setters below take only resource ids.
     */
    var positiveButton: CharSequence?
        get() = text(KEY_POSITIVE)
        set(value) = putText(KEY_POSITIVE, value)

    var negativeButton: CharSequence?
        get() = text(KEY_NEGATIVE)
        set(value) = putText(KEY_NEGATIVE, value)

    /**
     * Shown with no click handler, so tapping it only closes the dialog; the listener then hears
     * only onDismiss.
     */
    var neutralButton: CharSequence?
        get() = text(KEY_NEUTRAL)
        set(value) = putText(KEY_NEUTRAL, value)

    fun setTitle(title: CharSequence?): ActionSheetBuilder = apply { this.title = title }

    /**
     * Stores only the id, which text() resolves once the fragment has a context; an id of 0 reads
     * back as no title.
     */
    fun setTitle(@StringRes titleRes: Int): ActionSheetBuilder = apply { putRes(KEY_TITLE, titleRes) }

    fun setTitleRes(@StringRes titleRes: Int): ActionSheetBuilder = setTitle(titleRes)

    fun setMessage(message: CharSequence?): ActionSheetBuilder = apply { this.message = message }

    fun setMessage(@StringRes messageRes: Int): ActionSheetBuilder = apply { putRes(KEY_MESSAGE, messageRes) }

    fun setMessageRes(@StringRes messageRes: Int): ActionSheetBuilder = setMessage(messageRes)

    fun setPositiveButton(@StringRes textRes: Int): ActionSheetBuilder = apply { putRes(KEY_POSITIVE, textRes) }

    fun setPositiveButtonRes(@StringRes textRes: Int): ActionSheetBuilder = setPositiveButton(textRes)

    fun setNegativeButton(@StringRes textRes: Int): ActionSheetBuilder = apply { putRes(KEY_NEGATIVE, textRes) }

    fun setNegativeButtonRes(@StringRes textRes: Int): ActionSheetBuilder = setNegativeButton(textRes)

    fun setListener(listener: DialogActionListener?): ActionSheetBuilder = apply { this.listener = listener }

    /**
     * Shows [items] as a single-choice list with [selectedIndex] checked (-1 for none). A picked
     * item is reported through [DialogActionListener.onItemSelected]. The list replaces the
     * message.
     */
    fun setItems(items: Array<out CharSequence>, selectedIndex: Int): ActionSheetBuilder = apply {
        // Copies into an Array<CharSequence>, the type putCharSequenceArray takes; the given
        // Array<out CharSequence> may have a narrower element type.
        args.putCharSequenceArray(KEY_ITEMS, items.map { it }.toTypedArray())
        // With -1 no item is checked; onCreateDialog uses the same default when no index was
        // stored.
        args.putInt(KEY_SELECTED_INDEX, selectedIndex)
    }

    fun setSingleChoiceItems(items: Array<out CharSequence>, selectedIndex: Int): ActionSheetBuilder =
        setItems(items, selectedIndex)

    /** Whether a tap outside the dialog cancels it (when the dialog is cancelable at all). */
    fun setCanceledOnTouchOutside(cancel: Boolean): ActionSheetBuilder = apply {
        // When this is never called, onCreateDialog lets an outside tap cancel.
        args.putBoolean(KEY_CANCEL_ON_TOUCH_OUTSIDE, cancel)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialAlertDialogBuilder(requireContext())
        // Without a string, or with only a resource and no context, the dialog has no title.
        title?.let { builder.setTitle(it) }
        val items = args.getCharSequenceArray(KEY_ITEMS)
        // An item list takes the place of the message: a stored message is not shown when items
        // exist.
        if (items != null) {
            builder.setSingleChoiceItems(items, args.getInt(KEY_SELECTED_INDEX, -1)) { _, which ->
                listener?.onItemSelected(this, which)
                // Tapping a single-choice item does not close an AlertDialog by itself, so the
                // dialog is dismissed here.
                dismiss()
            }
        } else {
            message?.let { builder.setMessage(it) }
        }
        // AlertDialog closes itself after a button's handler runs, so onPositive and onNegative
        // are each followed by onDismiss.
        positiveButton?.let { text ->
            builder.setPositiveButton(text) { _, _ -> listener?.onPositive(this) }
        }
        negativeButton?.let { text ->
            builder.setNegativeButton(text) { _, _ -> listener?.onNegative(this) }
        }
        neutralButton?.let { text -> builder.setNeutralButton(text, null) }
        val dialog = builder.create()
        // Defaults to true when setCanceledOnTouchOutside was never called.
        dialog.setCanceledOnTouchOutside(args.getBoolean(KEY_CANCEL_ON_TOUCH_OUTSIDE, true))
        // Runs on each showing, and reaches a listener only if one is set at that moment.
        dialog.setOnShowListener { listener?.onShown(this) }
        return dialog
    }

    /**
     * A back press or outside tap arrives here and reaches the listener as onCancel, and then as
     * onDismiss.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onCancel(this)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Reached for every close: buttons, item picks, cancels and dismiss calls.
        listener?.onDismiss(this)
    }

    /** The text stored under [key], or the string resource stored for it once a context exists. */
    private fun text(key: String): CharSequence? {
        // The string form wins; the putters keep only one form per key anyway.
        args.getCharSequence(key)?.let { return it }
        val res = args.getInt(key + RES_SUFFIX, 0)
        // Before the fragment is attached the context is null, so a stored resource reads back as
        // null.
        return if (res != 0) context?.getText(res) else null
    }

    private fun putText(key: String, value: CharSequence?) {
        // Putting null removes the resource and stores a null string, which clears the text
        // entirely.
        args.remove(key + RES_SUFFIX)
        args.putCharSequence(key, value)
    }

    private fun putRes(key: String, @StringRes res: Int) {
        // Drops any stored string so the resource takes effect.
        args.remove(key)
        args.putInt(key + RES_SUFFIX, res)
    }

    private companion object {
        const val KEY_TITLE = "title"
        const val KEY_MESSAGE = "message"
        const val KEY_POSITIVE = "positive_button"
        const val KEY_NEGATIVE = "negative_button"
        const val KEY_NEUTRAL = "neutral_button"
        const val KEY_ITEMS = "items"
        const val KEY_SELECTED_INDEX = "selected_index"
        const val KEY_CANCEL_ON_TOUCH_OUTSIDE = "cancel_on_touch_outside"
        /**
         * Resource ids for the title go under "title_res", and likewise for the other keys.
         */
        const val RES_SUFFIX = "_res"
    }
}
