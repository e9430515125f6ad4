/*
 * Unwraps the view's context and casts it to FlipboardActivity.
 */
package app.ads2

import android.view.View
import app.math.unwrapContext
import flipboard.activities.FlipboardActivity

val View.activity: FlipboardActivity
    get() = context.unwrapContext() as FlipboardActivity
