/*
 * Adapts SectionScrollPresenter to pages built by subclasses: the base hooks are overridden as
 * final and forwarded to abstract functions the subclass implements. Activation runs activate,
 * then onActivated, then the base activate. A subclass that overrides onActivated must therefore
 * call super to keep the base behavior. When scrolling comes to rest, onScrollSettled forwards to
 * trackVisibleItems, and the tracker from feedViewTracker becomes the presenter's state. Plain
 * functions hand the section, model, nav source, active flag and subscriptions to callers.
 */
package page

import ads.reporting.SectionScrollPresenter
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.section.SectionUsageTracker
import flipboard.model.FeedItem
import flipboard.service.Section
import io.reactivex.rxjava3.disposables.Disposable
import ui.SectionPagerModel

/**
 * A page that shows one section's feed in a scrolling list, kept in a [SectionPagerModel]. It is a
 * [SectionScrollPresenter] whose parts (content view, list, usage tracker, visible items) the
 * subclass gives through functions; [onActivated] runs each time the page becomes the active one,
 * and the page's subscriptions are disposed when it is destroyed.
 */
abstract class FeedPage(
    section: Section,
    private val pagerModel: SectionPagerModel,
    navFrom: String
) : SectionScrollPresenter(section, pagerModel, navFrom) {

    fun section(): Section = section

    fun model(): SectionPagerModel = pagerModel

    /** Where the reader came from; "background" once the page went to the background. */
    fun navFrom(): String = navFrom

    @JvmName("isPageActive")
    fun isActive(): Boolean = isActive

    /** Subscriptions that live as long as the page. */
    fun subscriptions(): MutableList<Disposable> = disposables

    /** Whether the page's content is on screen. */
    fun isShown(): Boolean = contentView.isShown

    /** Back to the first item; [showUndoSnackbar] offers a way back to where the reader was. */
    fun scrollToTop(showUndoSnackbar: Boolean) = returnToTopOfFeed(showUndoSnackbar)

    abstract fun contentView(): View

    abstract fun feedLayoutManager(): LinearLayoutManager

    abstract fun feedRecyclerView(): RecyclerView

    /** The usage tracker of this page's section, made when the page is created. */
    abstract fun feedViewTracker(): SectionUsageTracker

    abstract fun visibleFeedItems(): List<FeedItem>

    /** Reports the items in view once scrolling came to rest on the active page. */
    abstract fun trackVisibleItems()

    /** The page became the active one: its section visit is logged (or resumed). */
    open fun onActivated() {
        // This calls the base activate, not the one in this class, which would loop back into
        // onActivated.
        super.activate()
    }

    /**
     * Final, so every activation passes through onActivated, and subclasses hook in there.
     */
    final override fun activate() {
        onActivated()
    }

    /**
     * No backing field: each read calls contentView() again, so it must return the page's current
     * view.
     */
    override val contentView: View
        get() = contentView()

    /**
     * The base presenter's feed items are the visible items the subclass reports.
     */
    override val feedItems: List<FeedItem>
        get() = visibleFeedItems()

    final override fun createState(): SectionUsageTracker = feedViewTracker()

    final override fun onScrollSettled() {
        trackVisibleItems()
    }
}
