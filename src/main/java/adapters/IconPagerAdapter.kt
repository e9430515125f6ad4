/*
 * Base for a fragment pager that pairs each page with an icon.
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT means only the page on screen reaches the resumed state.
 */
package adapters

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * A pager of fragments whose tabs show an icon per page instead of a title (see
 * SlidingTabLayout); getPageIconResId gives 0 for a page without an icon.
 */
abstract class IconPagerAdapter(fragmentManager: FragmentManager) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    abstract fun getPageIconResId(position: Int): Int
}
