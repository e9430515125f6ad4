/*
 * Finds the FlipboardActivity that hosts a view, under several names for Kotlin and Java callers;
 * every one of them ends in the same unwrap-and-cast.
 */
@file:JvmName("ViewKt")

package app.ads2

import android.view.View
import app.math.unwrapContext
import flipboard.activities.FlipboardActivity

/**
 * The FlipboardActivity that hosts this view, found by unwrapping the view's context. Throws
 * ClassCastException when the view is not inside a FlipboardActivity.
 */
fun View.getFlipboardActivity(): FlipboardActivity = context.unwrapContext() as FlipboardActivity

/**
 * Without the JvmName, this would compile to the same static getFlipboardActivity(View) as the
 * extension above, and the two would clash.
 */
@JvmName("getFlipboardActivityOf")
fun getFlipboardActivity(view: View): FlipboardActivity = view.getFlipboardActivity()

/** Property form of [getFlipboardActivity]. */
val View.flipboardActivity: FlipboardActivity
    /**
     * On the JVM the getter would also be getFlipboardActivity(View), so it is renamed too.
     */
    @JvmName("flipboardActivityProperty")
    get() = getFlipboardActivity()

/** The FlipboardActivity that hosts [view]. */
fun findActivity(view: View): FlipboardActivity = view.getFlipboardActivity()
