/*
 * Shows a bar of subsection titles for a topic space, built from an inflated layout that holds a
 * RecyclerView and a divider. bindSubsections passes the list, the initial selection and the
 * selection callback to a single SubsectionsAdapter. It also restores any saved scroll position
 * from the shared SubsectionsBarState. onDetachedFromWindow writes the scroll position back into
 * that same object, so the position is saved only if bindSubsections ran before detach. A
 * decoration adds extra padding before the first title and after the last.
 */
package flipboard.space

import kotlin.Function1
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.feed.text.UiUtils
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import kotlin.Unit

class TopicSpaceSubsectionsBar : ConstraintLayout {

    private val recyclerView: RecyclerView
    private val recyclerViewDivider: View
    /**
     * Remembered only so the layout manager state can be written into it on detach; while null,
     * nothing is saved.
     */
    private var subsectionsBarState: SectionFragment.SubsectionsBarState? = null
    /**
     * Created with the view and kept for its whole life; each bindSubsections call refills this
     * same adapter.
     */
    private val adapter = SubsectionsAdapter()

    /**
     * Both constructors run the same setup: inflate into this layout, set the themed background,
     * find the divider and the list, then attach the adapter and the spacing decoration.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context)
            .inflate(R.layout.topic_space_subsections_bar, this)
        setBackgroundColor(
            UiUtils.resolveThemeColor(context, R.attr.backgroundDefault)
        )
        recyclerViewDivider = findViewById(
            R.id.topic_space_subsections_bar_recyclerview_div
        )
        recyclerView = findViewById<RecyclerView>(
            R.id.topic_space_subsections_bar_recyclerview
        ).apply {
            this.adapter = this@TopicSpaceSubsectionsBar.adapter
            addItemDecoration(SubsectionSpacingDecoration(this, this@TopicSpaceSubsectionsBar))
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context)
            .inflate(R.layout.topic_space_subsections_bar, this)
        setBackgroundColor(
            UiUtils.resolveThemeColor(context, R.attr.backgroundDefault)
        )
        recyclerViewDivider = findViewById(
            R.id.topic_space_subsections_bar_recyclerview_div
        )
        recyclerView = findViewById<RecyclerView>(
            R.id.topic_space_subsections_bar_recyclerview
        ).apply {
            this.adapter = this@TopicSpaceSubsectionsBar.adapter
            addItemDecoration(SubsectionSpacingDecoration(this, this@TopicSpaceSubsectionsBar))
        }
    }

    /**
     * Adds horizontal insets only at the two ends of the list; items in between get no offset from
     * this decoration. It reads the bar's adapter to find the last index.
     */
    class SubsectionSpacingDecoration(view: RecyclerView, private val bar: TopicSpaceSubsectionsBar) : RecyclerView.ItemDecoration() {
        private val halfSpacing = view.getResources().getDimensionPixelSize(R.dimen.spacing_12) / 2
        /**
         * halfSpacing only shrinks the end inset; for example, a 48 px border dimension and a 24
         * px spacing dimension give 48 − 12 = 36 px.
         */
        private val endSpacing = view.getResources()
            .getDimensionPixelSize(R.dimen.home_carousel_scrolling_item_border_inside) - halfSpacing

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // A view that is being removed may report NO_POSITION, which matches neither branch,
            // so it gets no offset.
            val position = parent.getChildAdapterPosition(view);

            // With a single item, position 0 is also the last index, but only the left inset
            // applies because the first branch wins.
            if (position == 0) {
                // Check if it's the first item
                outRect.set(endSpacing, 0, 0, 0);
            } else if (position == bar.adapter.subsections.lastIndex) {
                // Check if it's the last item
                outRect.set(0, 0, endSpacing, 0);
            }
        }
    }

    fun bindSubsections(
        subsections: List<ValidSectionLink>,
        initialSelectedSubsectionId: String?,
        subsectionsBarState: SectionFragment.SubsectionsBarState?,
        onUserSelectedSubsection: Function1<in ValidSectionLink, Unit>
    ) {
        // indexOfFirst returns -1 when no subsection id equals the given one, which is the same as
        // RecyclerView.NO_POSITION, so nothing starts selected.
        val selectedSubsectionIndex = subsections.indexOfFirst {
            it.id == initialSelectedSubsectionId
        }
        // The adapter is refilled before the scroll state is restored, so the restored position
        // applies to the new list.
        adapter.updateSubsections(subsections, selectedSubsectionIndex, onUserSelectedSubsection)
        this.subsectionsBarState = subsectionsBarState
        // Restoring happens only when the state object already holds a saved layout state, such as
        // one written on an earlier detach.
        subsectionsBarState?.layoutManagerState?.let {
            (recyclerView.layoutManager as LinearLayoutManager).onRestoreInstanceState(it)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only the ACTION_DOWN that starts a gesture notifies the hosting activity, and only when
        // the context is a FlipboardActivity; every event still goes on to the children.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            (context as? FlipboardActivity)?.onTouchDown(false, true)
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onDetachedFromWindow() {
        // The scroll position is saved into the state object from the last bindSubsections call
        // before super detaches the children.
        subsectionsBarState?.layoutManagerState = recyclerView.layoutManager?.onSaveInstanceState()
        super.onDetachedFromWindow()
    }

    /**
     * Defaults to true. Reading it returns the last value set, not the views' current visibility.
     */
    var subsectionBarVisible = true
        set(value) {
            // The list and divider follow the new value at once; the bar itself takes the same
            // value.
            recyclerView.isVisible = value
            recyclerViewDivider.isVisible = value
            // the bar itself follows the new value
            this.isVisible = value
            field = value
        }

    /**
     * Passes the setting through to the adapter, which rebinds every row.
     */
    fun setShowUnderline(showUnderline: Boolean) {
        adapter.setShowUnderline(showUnderline)
    }
}
