/*
 * Holds detached views in insertion order and hands back the first one of a requested class.
 */
package ui

import android.view.View

/**
 * Keeps detached views (such as section toolbars) for reuse, at most [maxSize] of them; views
 * recycled beyond that are dropped.
 */
class RecycledViewPool(private val maxSize: Int) {

    private val views = ArrayDeque<View>()

    /** Pools [view], which must have no parent. */
    fun recycle(view: View) {
        // An attached view fails here with IllegalArgumentException.
        require(view.parent == null) { "A pooled view must be detached from its parent" }
        // The identity check keeps one view from being pooled twice and later handed to two
        // owners; with maxSize zero nothing is kept.
        if (views.size < maxSize && views.none { it === view }) {
            views.addLast(view)
        }
    }

    /** Takes a pooled view of [type] out of the pool, or null when there is none. */
    fun <T : View> obtain(type: Class<T>): T? {
        val index = views.indexOfFirst { type.isInstance(it) }
        return if (index >= 0) type.cast(views.removeAt(index)) else null
    }
}
