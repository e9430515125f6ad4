/*
 * Function object that always returns the fragment it was constructed with.
 */
package flipboard.gui

import androidx.fragment.app.Fragment

class FragmentProvider(
    private val fragment: Fragment
) : () -> Fragment {
    override operator fun invoke(): Fragment {
        return fragment
    }
}
