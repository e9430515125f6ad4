/*
 * A DialogFragment base that lets subclasses be shown straight from a FragmentActivity.
 */
package dialog

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

/**
 * Base of the app's dialog fragments. Adds showing on an activity directly, besides the
 * FragmentManager form of DialogFragment.
 */
open class BaseDialogFragment : DialogFragment() {

    /** Shows this dialog on [activity]'s fragment manager under [tag]. */
    fun show(activity: FragmentActivity, tag: String?) {
        // Uses the activity's support FragmentManager, the one DialogFragment.show expects.
        show(activity.supportFragmentManager, tag)
    }
}
