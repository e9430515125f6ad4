package com.flipboard.flip

import android.content.Intent
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.PresenterType

class ItemFlipActivity: ComposeBridgeActivity() {

    /**
     * The presenter type is fixed for this activity, so the intent's contents never change which
     * presenter is used.
     */
    override fun parsePresenterType(intent: Intent): PresenterType {
        return PresenterType.ItemFlip
    }
}
