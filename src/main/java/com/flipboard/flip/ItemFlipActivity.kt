package com.flipboard.flip

import android.content.Context
import android.content.Intent
import app.flip.compose.ItemFlipPresenter
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.PresenterType
import flipboard.service.Section

class ItemFlipActivity: ComposeBridgeActivity() {

    /**
     * The presenter type is fixed for this activity, so the intent's contents never change which
     * presenter is used.
     */
    override fun parsePresenterType(intent: Intent): PresenterType {
        return PresenterType.ItemFlip
    }

    companion object {
        /**
         * Composes a new post for [section]'s magazine: the magazine is preselected and the picker
         * skipped (see [ItemFlipPresenter.createNewItemIntent]).
         */
        fun createIntent(context: Context, section: Section, navFrom: String): Intent =
            ItemFlipPresenter.createNewItemIntent(context, section, navFrom)
                .setClass(context, ItemFlipActivity::class.java)
    }
}
