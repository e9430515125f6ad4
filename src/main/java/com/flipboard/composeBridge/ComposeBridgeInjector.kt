/*
 * A static setter that hands a ComposeBridgeActivity its manager by writing the field directly.
 */
package com.flipboard.composeBridge

import flipboard.service.FlipboardManager

/**
 * Sets the injected fields of a [ComposeBridgeActivity].
 */
object ComposeBridgeInjector {
    @JvmStatic
    fun injectFlipboardManager(instance: ComposeBridgeActivity, flipboardManager: FlipboardManager) {
        instance.flipboardManager = flipboardManager
    }
}
