/*
 * Switches a pull-to-refresh page between its two states. Each change of state turns the arrow
 * half a turn and swaps the label between two string resources that the caller may replace.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import flipboard.core.AppResources
import flipboard.gui.FLTextView
import flipboard.gui.bind

/**
 * Shows a message and arrow to indicate whether content will be refreshed or not.
 */
class PullToRefreshPage(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    private val arrowView: View by bind(this, AppResources.Id.pull_to_refresh_arrow)
    val textView: FLTextView by bind(this, AppResources.Id.pull_to_refresh_text)
    private var refreshing = false
    /**
     * These ids are only applied by setWillRefresh, so a new value shows at the next change of
     * state.
     */
    var stateNotOverFlipTextId: Int = AppResources.string.flip_down_to_refresh
    var stateOverFlipTextId: Int = AppResources.string.release_to_refresh

    fun setWillRefresh(willRefresh: Boolean) {
        // Calls with an unchanged value do nothing, so the relative 180-degree turns always
        // alternate and the arrow never turns past its two positions.
        if (willRefresh != refreshing) { // update only if changed
            refreshing = willRefresh
            if (refreshing) {
                arrowView.animate().rotationBy(180f).setDuration(300).start()
                textView.setText(stateOverFlipTextId)
            } else {
                arrowView.animate().rotationBy(-180f).setDuration(300).start()
                textView.setText(stateNotOverFlipTextId)
            }
        }
    }
}
