/*
 * A ViewPager whose two touch handlers return false without reaching ViewPager's own when
 * disableSwipe is set. Drags are then neither intercepted from the pages nor turned into page
 * changes, while setCurrentItem still works.
 */
package flipboard.gui.community

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * The pager of a group's member lists (members, experts). Swiping between the lists can be
 * turned off, so that the pages change only through their tabs.
 */
class GroupMemberViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs) {
    private var disableSwipe = false

    fun setDisableSwipe(disable: Boolean) {
        disableSwipe = disable
    }

    /**
     * && short-circuits, so while swiping is disabled the superclass never sees the event.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = !disableSwipe && super.onInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean = !disableSwipe && super.onTouchEvent(ev)
}
