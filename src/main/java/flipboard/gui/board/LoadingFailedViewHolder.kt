/*
 * Drives a loading-failed view: show() picks a title and subtitle based on connectivity and makes
 * the view visible, hide() removes it from the layout, and taps on the action button go to the
 * supplied callback. The string properties are delegates bound from the view's resources, and the
 * child views are looked up once at construction.
 */
package flipboard.gui.board

import android.view.View
import android.widget.TextView

import androidx.core.view.isGone
import androidx.core.view.isVisible

import flipboard.core.AppResources
import flipboard.gui.bindString
import flipboard.service.FlipboardManager

/**
 * Shows or hides the loading-failed item and forwards clicks on its action button.
 */
internal class LoadingFailedViewHolder(
    itemView: View,
    onActionClick: (View) -> Unit
) {
    private val rootView = itemView
    /**
     * The offline pair is shown when there is no connection, and the upload-failed pair is shown
     * otherwise.
     */
    private val offlineMessage by itemView.bindString(AppResources.string.fl_account_login_failed_offline_message)
    private val checkInternetMessage by itemView.bindString(AppResources.string.audio_error_message_check_internet_connection)
    private val uploadFailedTitle by itemView.bindString(AppResources.string.compose_upload_failed_title)
    private val tryAgainLaterMessage by itemView.bindString(AppResources.string.please_try_again_later)

    private val titleTextView = itemView.findViewById<TextView>(AppResources.Id.loading_failed_title)
    private val subtitleTextView = itemView.findViewById<TextView>(AppResources.Id.loading_failed_subtitle)
    /**
     * The layout must contain this id, because init attaches the listener right away.
     */
    private val actionButton = itemView.findViewById<View>(AppResources.Id.loading_failed_action_button)

    init {
        actionButton.setOnClickListener {
            onActionClick(it)
        }
    }

    fun hide() {
        // GONE means the view also takes no layout space.
        rootView.isGone = true
    }

    fun show() {
        val networkManager = FlipboardManager.instance.networkManager
        // Connectivity is read on each call, so the text matches the state when show() runs, not
        // when the holder was created.
        if (networkManager.isOnline) {
            titleTextView.text = uploadFailedTitle
            subtitleTextView.text = tryAgainLaterMessage
        } else {
            titleTextView.text = offlineMessage
            subtitleTextView.text = checkInternetMessage
        }
        rootView.isVisible = true
    }
}
