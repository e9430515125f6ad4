/*
 * Handles the result of a favorites upload from the reorder sheet. On failure it prints the stack
 * trace and shows an error action sheet on the sheet's activity.
 */
package flipboard.gui.board

import app.rx.ApiSubscriber

import flipboard.core.R

import flipboard.io.FavoritesAndOptOuts

import dialog.ActionSheetBuilder

class UploadErrorObserver internal constructor(
    private val favoritesReorderSheet: FavoritesReorderSheet
) : ApiSubscriber<FavoritesAndOptOuts>() {
    override fun onError(throwable: Throwable) {

        throwable.printStackTrace()
        val builder = ActionSheetBuilder()
        builder.setTitle(R.string.compose_upload_failed_title)
        builder.setMessage(R.string.please_try_again_later)
        builder.show(favoritesReorderSheet.activity, "error")
    }
}
