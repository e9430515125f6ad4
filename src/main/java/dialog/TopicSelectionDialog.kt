/*
 * DialogBuilder collects the texts, button handlers, cancel action and listeners, then build makes
 * the dialog and hands over the listeners. The constructor builds the view tree inside an
 * AlertDialog: title, message, spinner, a scrolling topic list and a row of borderless buttons.
 * Topics come later through setTopics, which builds check boxes or radio buttons, and box
 * listeners keep the picked set in choices. Every way of closing goes through finish(), which
 * reports to the listeners once. Callers mark loading with startLoading and end it with setTopics,
 * and a dialog closed in between reports finishedLoading false.
 */
package dialog

import android.app.Activity
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import flipboard.model.TopicInfo

/**
 * A dialog that offers a list of topics to pick (several, or one when not [multiChoice]) under a
 * title and a message, with up to two buttons. The topics may arrive after the dialog is shown:
 * until [setTopics] is called after [startLoading] it shows a spinner. When it closes, each
 * [Listener] is told the topics shown, the ones picked, whether the positive button closed it and
 * whether the topics had finished loading.
 */
class TopicSelectionDialog private constructor(
    private val activity: Activity,
    private val multiChoice: Boolean,
    @StringRes titleRes: Int?,
    @StringRes messageRes: Int?,
    @StringRes positiveRes: Int?,
    @StringRes negativeRes: Int?,
    private val positiveListener: ((View) -> Unit)?,
    private val negativeListener: ((View) -> Unit)?,
    private val cancelAction: (() -> Unit)?,
) {
    /** Told once, when the dialog closes. */
    interface Listener {
        /**
         * topicList and userChoices are copies taken when the dialog closes.
         */
        fun onSelectionFinished(
            topicList: List<TopicInfo>,
            userChoices: Set<TopicInfo>,
            positiveButtonClicked: Boolean,
            finishedLoading: Boolean,
        )
    }

    /** Collects what the dialog shows and does; [build] makes the dialog. */
    class DialogBuilder(
        private val activity: Activity,
        private val multiChoice: Boolean,
        @StringRes private val titleRes: Int?,
        @StringRes private val messageRes: Int?,
        @StringRes private val positiveRes: Int?,
        @StringRes private val negativeRes: Int?,
        private val positiveListener: ((View) -> Unit)?,
        private val negativeListener: ((View) -> Unit)?,
        private val cancelAction: (() -> Unit)?,
    ) {
        /**
         * These listeners are handed to the dialog in the order they were added, when build runs.
         */
        private val listeners = mutableListOf<Listener>()

        fun addListener(listener: Listener): DialogBuilder {
            listeners.add(listener)
            return this
        }

        fun build(): TopicSelectionDialog {
            return TopicSelectionDialog(
                activity, multiChoice, titleRes, messageRes, positiveRes, negativeRes,
                positiveListener, negativeListener, cancelAction
            ).also { dialog -> listeners.forEach { dialog.addListener(it) } }
        }
    }

    /**
     * Used to turn the dp padding into pixels; at density 1.5 the padding is 36 px on three sides
     * and 18 px at the bottom.
     */
    private val density = activity.resources.displayMetrics.density
    /**
     * Stays hidden until setTitle gets non-empty text.
     */
    private val titleView = TextView(activity).apply {
        textSize = 20f
        visibility = View.GONE
    }
    private val messageView = TextView(activity).apply {
        textSize = 16f
        visibility = View.GONE
    }
    private val progressView = ProgressBar(activity).apply { visibility = View.GONE }
    private val topicsView = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val buttonsView = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.END
    }
    /**
     * Assigned at the end of init, after the content and buttons are built.
     */
    private val dialog: AlertDialog

    private val listeners = mutableListOf<Listener>()
    private var topics: List<TopicInfo> = emptyList()
    /**
     * Keeps topics in the order they were picked and holds each topic at most once.
     */
    private val choices = LinkedHashSet<TopicInfo>()
    private var onSelectionChanged: ((Set<TopicInfo>) -> Unit)? = null
    /**
     * True only between startLoading and setTopics; a dialog that never started loading reports
     * finishedLoading true even with no topics.
     */
    private var loading = false
    /**
     * Set before the positive handler runs and before dismiss, so finish reports true for that
     * close.
     */
    private var positiveButtonClicked = false
    /**
     * Guards finish, which both the dismiss listener and dismiss() on a hidden dialog can reach.
     */
    private var finished = false

    init {
        // toInt truncates, so 24 dp at density 2.625 gives 63 px.
        val padding = (24 * density).toInt()
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding / 2)
            addView(titleView)
            addView(messageView)
            addView(progressView, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER_HORIZONTAL })
            // Zero height with weight 1 makes the list take the leftover height, so a long list
            // scrolls while the buttons stay on screen.
            addView(ScrollView(activity).apply { addView(topicsView) }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
            ))
            addView(buttonsView, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        }
        // These calls run before dialog is assigned, so they may only touch the views, not the
        // dialog.
        titleRes?.let { setTitle(activity.getString(it)) }
        messageRes?.let { setMessage(activity.getString(it)) }
        // The negative button is added first, so in the right-aligned row the positive button sits
        // at the far right.
        negativeRes?.let { addButton(it, positive = false) }
        positiveRes?.let { addButton(it, positive = true) }
        dialog = AlertDialog.Builder(activity).setView(content).create()
        // Runs only for a cancel (back press or outside tap), not for the buttons; the dismiss
        // that follows still calls finish.
        dialog.setOnCancelListener { cancelAction?.invoke() }
        // setOnDismissListener below replaces this listener, and its replacement also calls
        // finish.
        dialog.setOnDismissListener { finish() }
    }

    private fun addButton(@StringRes textRes: Int, positive: Boolean) {
        val button = Button(activity, null, android.R.attr.borderlessButtonStyle).apply {
            text = activity.getString(textRes)
            setOnClickListener { view ->
                if (positive) {
                    positiveButtonClicked = true
                    positiveListener?.invoke(view)
                } else {
                    negativeListener?.invoke(view)
                }
                // Dismisses after the handler, so a handler can still read the dialog's state and
                // positiveButtonClicked is already set when finish reports.
                dismiss()
            }
        }
        buttonsView.addView(button)
    }

    /** Tells the listeners how the dialog ended; runs once, however the dialog closed. */
    private fun finish() {
        // A second close, or a dismiss call after the dialog is gone, reports nothing.
        if (finished) return
        finished = true
        // Copies are taken so later changes to topics or choices cannot alter what listeners were
        // given.
        val shown = topics.toList()
        val picked = choices.toSet()
        // Listeners run in the order they were added; finishedLoading is the opposite of loading.
        listeners.forEach { it.onSelectionFinished(shown, picked, positiveButtonClicked, !loading) }
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun setTitle(title: CharSequence?) {
        titleView.text = title
        // Null or empty text hides the view and removes its space.
        titleView.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    fun setMessage(message: CharSequence?) {
        messageView.text = message
        messageView.visibility = if (message.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /** Shows a spinner until [setTopics] gives the topics. */
    fun startLoading() {
        loading = true
        // Only shows the spinner; any topics already shown stay until setTopics replaces them.
        progressView.visibility = View.VISIBLE
    }

    /**
     * Shows [topicList] to pick from, the ones marked preselect already picked (only the first of
     * them when one pick is allowed); this ends the loading.
     */
    fun setTopics(topicList: List<TopicInfo>) {
        loading = false
        progressView.visibility = View.GONE
        topics = topicList
        // The old picks and boxes go away, so no choice from an earlier list survives.
        choices.clear()
        topicsView.removeAllViews()
        // Radio buttons in one group clear each other, so a single pick needs no bookkeeping here.
        val group: LinearLayout = if (multiChoice) topicsView else RadioGroup(activity).also { topicsView.addView(it) }
        for (topic in topicList) {
            val box: CompoundButton = if (multiChoice) CheckBox(activity) else RadioButton(activity)
            // Each box gets a unique id, which RadioGroup uses to track its checked button.
            box.id = View.generateViewId()
            box.text = topic.title
            group.addView(box)
            // In a single pick with preselected A and B, only A is checked, because choices is no
            // longer empty when B comes; in a multi pick both are checked.
            if (topic.preselect && (multiChoice || choices.isEmpty())) {
                // The box is checked before its listener is attached, so preselection does not
                // call onSelectionChanged.
                box.isChecked = true
                choices.add(topic)
            }
            box.setOnCheckedChangeListener { _, checked ->
                if (checked) choices.add(topic) else choices.remove(topic)
                // The listener gets a copy, so holding it does not see later changes.
                onSelectionChanged?.invoke(choices.toSet())
            }
        }
    }

    /** Called with the picked topics each time the pick changes. */
    fun setOnSelectionChanged(listener: (Set<TopicInfo>) -> Unit) {
        onSelectionChanged = listener
    }

    fun setCancelable(cancelable: Boolean) {
        dialog.setCancelable(cancelable)
        // Applies to both the back key and taps outside.
        dialog.setCanceledOnTouchOutside(cancelable)
    }

    fun show() {
        // A dialog is not shown for an activity that is already finishing; dismiss then still
        // reports through finish.
        if (!activity.isFinishing) {
            dialog.show()
        }
    }

    fun isShowing(): Boolean = dialog.isShowing

    fun dismiss() {
        // Without a showing dialog no dismiss event will come, so finish is called directly, and
        // listeners still hear once.
        if (dialog.isShowing) {
            dialog.dismiss()
        } else {
            finish()
        }
    }

    /** Runs [action] when the dialog closes, however it closes. */
    fun setOnDismissListener(action: () -> Unit) {
        // Replaces the listener set in init; finish runs first, so the Listener callbacks come
        // before action.
        dialog.setOnDismissListener(DialogInterface.OnDismissListener {
            finish()
            action()
        })
    }
}
