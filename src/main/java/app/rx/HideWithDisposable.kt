package app.rx

import android.app.Activity
import android.view.View
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Hides [view] (keeping its place in the layout) and returns a Disposable that, when disposed,
 * gives the view back the visibility it had, on the UI thread of [activity].
 */
fun hideWithDisposable(activity: Activity, view: View): Disposable {
    val previousVisibility = view.visibility
    view.visibility = View.INVISIBLE
    return Disposable.fromAction {
        activity.runOnUiThread { view.visibility = previousVisibility }
    }
}
