/*
 * Builds a swipe-dismissable bottom sheet dialog that shows an EduSheetView with a title, a
 * description and up to two action buttons. Instances come only from create or createWithText,
 * which fill in the texts, install the view as the dialog content and set the swipe and cancel
 * flags. The chained setters then add the buttons and a dismiss callback, and showIfNotFinishing
 * displays the sheet. A click on either button dismisses the dialog before it runs that button's
 * callback.
 */
package flipboard.gui

import android.app.Activity
import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.View
import app.feed.text.UiUtils

/**
 * The constructor is private, so every instance passes through createWithText, which is where the
 * content view is attached.
 */
class EduSheetDialog private constructor(private val context: Context) {
    private val dialog = SwipeDismissBottomSheetDialog(context)
    private val sheetView = EduSheetView(context)

    /**
     * The dismiss listener is set on the dialog itself, so it covers dismissals by swipe, by
     * cancel and by the buttons.
     */
    fun setOnDismiss(onDismiss: () -> Unit) = apply {
        dialog.setOnDismissListener { onDismiss() }
    }

    fun setPrimaryActionRes(
        actionPrimaryResId: Int,
        onPrimaryActionClick: () -> Unit = {}
    ): EduSheetDialog {
        val actionPrimaryText = context.getString(actionPrimaryResId)
        return setPrimaryActionText(actionPrimaryText, onPrimaryActionClick)
    }

    fun setPrimaryActionText(
        actionPrimaryText: CharSequence,
        onPrimaryActionClick: () -> Unit
    ) = apply {
        // Visibility is set explicitly, so the button is shown whatever state the layout gives it.
        sheetView.actionButtonPrimary.visibility = View.VISIBLE
        sheetView.actionButtonPrimary.setText(actionPrimaryText)
        sheetView.actionButtonPrimary.setOnClickListener {
            // Dismissing comes first, so the callback runs with the sheet already closing.
            dialog.dismiss()
            onPrimaryActionClick()
        }
    }

    fun setSecondaryActionRes(
        actionSecondaryResId: Int,
        onSecondaryActionClick: () -> Unit = {}
    ): EduSheetDialog {
        val actionSecondaryText = context.getString(actionSecondaryResId)
        return setSecondaryActionText(actionSecondaryText, onSecondaryActionClick)
    }

    fun setSecondaryActionText(
        actionSecondaryText: CharSequence,
        onSecondaryActionClick: () -> Unit = {}
    ) = apply {
        sheetView.actionButtonSecondary.visibility = View.VISIBLE
        sheetView.actionButtonSecondary.setText(actionSecondaryText)
        sheetView.actionButtonSecondary.setOnClickListener {
            dialog.dismiss()
            onSecondaryActionClick()
        }
    }

    fun showIfNotFinishing() {
        // A finishing Activity cannot host a new window. Non-Activity contexts are always shown.
        if (context is Activity && context.isFinishing) return
        dialog.show()
    }

    companion object {

        fun create(
            context: Context,
            titleResId: Int,
            descriptionResId: Int,
            swipeDismissable: Boolean = true,
            cancelable: Boolean = true,
            enableClickableLinks: Boolean = false
        ): EduSheetDialog = createWithText(
            context,
            context.getString(titleResId),
            context.getString(descriptionResId),
            swipeDismissable,
            cancelable,
            enableClickableLinks)

        fun createWithText(
            context: Context,
            titleText: CharSequence?,
            descriptionText: CharSequence?,
            swipeDismissable: Boolean = true,
            cancelable: Boolean = true,
            enableClickableLinks: Boolean = false
        ) = EduSheetDialog(context).apply {
            UiUtils.setTextOrHide(sheetView.titleTextView, titleText)
            UiUtils.setTextOrHide(sheetView.descriptionTextView, descriptionText)
            if (enableClickableLinks) {
                // Without LinkMovementMethod, link spans in the description would render but not
                // respond to taps.
                sheetView.descriptionTextView.movementMethod = LinkMovementMethod.getInstance()
            }
            // The texts are filled before the view is set as content, so the sheet never appears
            // empty.
            dialog.setContentView(sheetView)
            dialog.setSwipeDismissable(swipeDismissable)
            dialog.setCancelable(cancelable)
        }
    }
}
