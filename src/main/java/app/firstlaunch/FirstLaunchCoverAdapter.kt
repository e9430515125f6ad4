/*
 * Supplies a pager with exactly two pages: a cover page and a category-picking page, both inflated
 * once during construction and reused. instantiateItem adds the prebuilt view for position 0 or 1
 * and returns that view as the page key. isViewFromObject matches by identity, and destroyItem
 * removes the same view. The caller's listeners are attached in init, with login and logo clicks
 * on the cover and done and tile clicks on the categories page. setDoneEnabled lets the caller
 * toggle the done button later, for example as tiles are chosen.
 */
package app.firstlaunch

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLButton
import flipboard.gui.FLTextView
import flipboard.gui.firstrun.SelectCategoriesGrid
import flipboard.gui.section.FeedItemAttribution
import flipboard.model.ConfigFirstLaunch
import flipboard.service.FlipboardManager
import pager.ViewPagerAdapter

class FirstLaunchCoverAdapter(context: Context, configFirstLaunch: ConfigFirstLaunch, loginClicked: View.OnClickListener, onDoneClickListener: View.OnClickListener, onTileClickListener: View.OnClickListener, onLogoClickListener: View.OnClickListener) : ViewPagerAdapter() {
    private val coverView: View
    private val categoriesView: View
    private val pageCount: Int
    /**
     * Kept as a field because setDoneEnabled needs it after construction; the other views found in
     * init are only used there.
     */
    private val doneButton: FLButton

    fun setDoneEnabled(enabled: Boolean) {
        doneButton.setEnabled(enabled)
    }

    init {

        coverView = View.inflate(context, R.layout.first_launch_cover_categories, null)
        // The nullable cast lets the sign-in text be missing from this layout, in which case the
        // flag step below is skipped.
        val signInView = coverView.findViewById<View>(R.id.first_launch_cover_sign_in) as TextView?
        if (signInView != null) {
            signInView.paintFlags = signInView.paintFlags or UNDERLINE_FLAG
        }
        // Unlike the sign-in view, these two lookups are dereferenced directly, so a missing id
        // makes construction fail with a NullPointerException.
        coverView.findViewById<View>(R.id.first_launch_cover_swipe_or_sign_in).setOnClickListener(loginClicked)
        coverView.findViewById<View>(R.id.first_launch_flipboard_logo).setOnClickListener(onLogoClickListener)

        categoriesView = View.inflate(context, R.layout.first_run_pick_categories, null)
        doneButton = categoriesView.findViewById<View>(R.id.first_run_done_button) as FLButton
        val grid = categoriesView.findViewById<View>(R.id.first_run_categories_grid) as SelectCategoriesGrid
        doneButton.setOnClickListener(onDoneClickListener)

        val flap = FlipboardManager.getInstance()
        // Fresh installs show the next-button text instead of the label the layout defines.
        if (flap.isFreshInstall()) {
            doneButton.setText(R.string.next_button)
        }
        doneButton.setVisibility(View.VISIBLE)
        val termsView = categoriesView.findViewById<View>(R.id.first_run_terms) as FLTextView
        termsView.setVisibility(View.VISIBLE)
        FeedItemAttribution.setTermsText(termsView, "firstlaunch")
        val selectedSections = flap.getFirstRunSections()
        // Tiles whose section is already among the first-run sections start selected, so earlier
        // picks are kept; every tile shares the same click listener.
        for (section in configFirstLaunch.SectionsToChooseFrom) {
            grid.addTile(section, selectedSections.contains(section), onTileClickListener)
        }
        // This must match the positions that instantiateItem and destroyItem handle; any other
        // index throws IllegalArgumentException there.
        pageCount = 2
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view: View = when (position) {
            0 -> coverView
            1 -> categoriesView
            else -> throw IllegalArgumentException("Index out of range: $position")
        }
        container.addView(view)
        return view
    }

    override fun getCount(): Int {
        return pageCount
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // An identity check is enough because instantiateItem returns the page view itself as its
        // key.
        return view === `object`
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        when (position) {
            0 -> container.removeView(coverView)
            1 -> container.removeView(categoriesView)
            else -> throw IllegalArgumentException("Index out of range: $position")
        }
    }

    companion object {
        /**
         * This value is ORed into the sign-in view's existing paint flags in init.
         */
        private const val UNDERLINE_FLAG = 8
    }
}
