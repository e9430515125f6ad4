/*
 * Shows a ProfilePageView as a fragment and asks it to display a profile each time the fragment
 * becomes visible.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import ads.reporting.ProfilePageView

class ContentGuideFragment : BaseVisibilityFragment() {
    private var contentView: ProfilePageView? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ProfilePageView {
        return ProfilePageView(inflater.context).apply {
            contentView = this
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the reference means a visibility callback that arrives without a view does
        // nothing.
        contentView = null
    }

    override fun onResumeVisible(isResuming: Boolean) {
        super.onResumeVisible(isResuming)
        contentView?.let { view ->
            val navFrom = arguments?.getString("flipboard_nav_from") ?: "simple_content_guide"
            view.showProfile(null, navFrom)
        }
    }
}
