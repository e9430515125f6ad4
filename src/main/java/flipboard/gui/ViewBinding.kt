/*
 * Lazy delegates that find a view by id on first read and fail with the id's resource name when it
 * is missing. LazyThreadSafetyMode.NONE skips locking, so reads must stay on one thread.
 */
package flipboard.gui

import android.app.Activity
import android.view.View
import androidx.annotation.IdRes

/**
 * Property delegate for a view of this activity: `val title: TextView by bind(R.id.title)`.
 * The view is looked up once, on first use (after setContentView).
 */
fun <V : View> Activity.bind(@IdRes id: Int): Lazy<V> = lazy(LazyThreadSafetyMode.NONE) {
    // lazy keeps no value when its initializer throws, so a read before setContentView fails and a
    // later read tries again.
    findViewById<V>(id) ?: throw IllegalStateException("View ${resources.getResourceName(id)} not found")
}

/**
 * Property delegate for a child view of [view]: `val arrow: View by bind(this, R.id.arrow)`.
 * The child is looked up once, on first use (after inflation).
 */
fun <V : View> bind(view: View, @IdRes id: Int): Lazy<V> = lazy(LazyThreadSafetyMode.NONE) {
    view.findViewById<V>(id) ?: throw IllegalStateException("View ${view.resources.getResourceName(id)} not found")
}
