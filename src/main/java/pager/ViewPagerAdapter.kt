/*
 * Supplies PagerAdapter's page-to-key check for adapters whose page key is the page view itself.
 */
package pager

import android.view.View
import androidx.viewpager.widget.PagerAdapter

/**
 * A [PagerAdapter] whose pages are plain views: instantiateItem adds the page view to the
 * container and returns that view as the page's key.
 */
abstract class ViewPagerAdapter : PagerAdapter() {

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Compared by identity, not equals: a view belongs to a key only when it is that very
        // object.
        return view === `object`
    }
}
