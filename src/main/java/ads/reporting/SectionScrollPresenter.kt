/*
 * Base for a section page whose feed sits in a RecyclerView. Subclasses supply the views, the
 * usage tracker and the settle action; this class drives activation, scrolling back to the top
 * with an undo offer, and usage timing. onCreate must run first. It records the first visible
 * position, hooks the scroll listeners, registers the tracker from createState in
 * model.sectionViews under initialSection, and subscribes to usage and feed-loading events.
 * setActive then pauses, resumes or logs that tracker, and onDestroy disposes the subscriptions.
 */
package ads.reporting

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads2.SectionStateStore
import app.ads2.dismissIfShown
import app.rx.LifecycleBinder
import app.math.RxUtils
import io.reactivex.rxjava3.disposables.Disposable
import app.views.updateActiveState
import com.google.android.material.snackbar.Snackbar
import flipboard.gui.section.SectionUsageTracker
import flipboard.service.Section

abstract class SectionScrollPresenter(
        protected val initialSection: Section, protected val model: SectionStateStore,
        navFrom: String) : ScrollToTopHandler {
    protected var navFrom: String = navFrom
        private set
    protected val disposables: MutableList<Disposable> = ArrayList()
    /**
     * -1 until the first layout measures it. After that it holds the first visible item position,
     * refreshed only while scrolling down.
     */
    protected var savedPosition = -1
        private set
    protected var isActive: Boolean = false
        private set

    override fun setActive(active: Boolean, fromActivityLifecycle: Boolean) {
        // Repeated calls with the same value do nothing, so enter and exit are logged once per
        // change.
        if (isActive != active) {
            isActive = active
            updateActiveState(contentView, active)
            if (active) {
                activate()
            } else {
                deactivate()
            }
        }
    }

    private fun deactivate() {
        // A set flag means the page is only pausing, so the tracker is paused and the flag
        // cleared. Otherwise the view is logged as finished and navFrom becomes the current
        // section id, so the next enter names where the user came from.
        if (model.sectionFlags[initialSection] == true) {
            val state = model.sectionViews[initialSection]
            state?.pause()
            model.sectionFlags[initialSection] = false
        } else {
            val state = model.sectionViews[initialSection]
            state?.logSectionViewed(initialSection, this.navFrom)
            navFrom = model.currentSectionId ?: navFrom
        }
    }

    protected open fun activate() {
        val state = model.sectionViews[initialSection]
        // A paused tracker resumes its view; otherwise a new enter is logged. Before onCreate
        // registers a tracker, nothing happens.
        if (state != null && state.isPaused) {
            val state = model.sectionViews[initialSection]
            state?.resume()
        } else {
            val state = model.sectionViews[initialSection]
            state?.logSectionEnter(initialSection, this.navFrom)
        }
    }

    fun removeScrollListener(onScrollListener: RecyclerView.OnScrollListener) {
        recyclerView.removeOnScrollListener(onScrollListener)
    }

    override val savedState: Bundle?
        get() = null

    override val isAtTop: Boolean
        get() = !recyclerView.canScrollVertically(-1)


    private var undoSnackbar: Snackbar? = null
    override val isScrollEnabled: Boolean = true

    override val section: Section = initialSection

    override fun scrollToTop(scrollTo: Int) {
        scrollToPosition(scrollTo)
    }

    override fun returnToTopOfFeed(showUndoSnackbar: Boolean) {
        val pos: Int = layoutManager.findFirstCompletelyVisibleItemPosition()
        // When no item is fully visible, such as a single item taller than the list, the last
        // recorded position is used instead. This is the position the undo offer returns to.
        val screenHeight: Int = if (pos == -1) {
            savedPosition
        } else {
            pos
        }

        scrollToPosition(0)
        // Any earlier offer is dismissed first, so at most one is held. createUndoSnackbar shows
        // nothing for positions below the configured threshold.
        undoSnackbar?.dismissIfShown()
        undoSnackbar = null

        if (showUndoSnackbar) {
            undoSnackbar = createUndoSnackbar(contentView, screenHeight)
        }
    }

    // Jumps to within 10 items of the target first, then scrolls the rest of the way smoothly.
    private fun scrollToPosition(scrollTo: Int) {
        val savedPosition = savedPosition
        // Long distances jump first. With savedPosition 50, a scroll to 0 jumps to item 10, and a
        // scroll to 40 jumps to 30; only the last 10 items animate. Targets 1 to 10, or 0 from
        // near the top, just scroll smoothly.
        if (scrollTo == 0 && savedPosition > 10) {
            recyclerView.scrollToPosition(10)
        } else if (scrollTo > 10) {
            recyclerView.scrollToPosition(scrollTo - 10)
        }
        // Posted so the smooth scroll starts after the jump's layout pass.
        recyclerView.post { scrollRecyclerTo(this, scrollTo) }
    }

    private fun scrollRecyclerTo(p: SectionScrollPresenter, position: Int) {
        p.recyclerView.smoothScrollToPosition(position)
    }

    override fun markBackground() {
        navFrom = "background"
    }

    fun addScrollListener(onScrollListener: RecyclerView.OnScrollListener) {
        recyclerView.addOnScrollListener(onScrollListener)
    }

    override fun onCreate(savedState: Bundle?) {
        val recyclerView: View = recyclerView
        // If the list is not laid out yet, the position is read once after its first layout, and
        // the listener then removes itself.
        if (recyclerView.isLaidOut && !recyclerView.isLayoutRequested) {
            savedPosition = layoutManager.findFirstVisibleItemPosition()
        } else {
            recyclerView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    view.removeOnLayoutChangeListener(this)
                    savedPosition = layoutManager.findFirstVisibleItemPosition()
                }
            })
        }
        this.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // State 0 is the idle state; inactive pages ignore it.
                if (newState == 0 && isActive) {
                    onScrollSettled()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    savedPosition = layoutManager.findFirstVisibleItemPosition()
                }
            }
        })

        model.sectionViews.put(initialSection, createState())

        disposables.add(LifecycleBinder.bind(SectionUsageTracker.instances.events(), this.recyclerView)
                .filter { t ->
                    t.sectionId == initialSection.sectionId
                }.doOnNext { t ->
                    val state = model.sectionViews[initialSection]
                    if (state != null) {
                        // Time spent in this section's sub-activities is added to the tracker
                        // registered above.
                        state.subActivitiesTime = state.subActivitiesTime + t.timeSpent
                    }
                }.subscribe())

        val sectionEvents = LifecycleBinder.bind<Section.FeedLoadResult>(initialSection.eventBus.events(), contentView).filter { t ->
            SectionEventFilter.matches(t)
        }

        // A feed that starts loading again withdraws any pending offer to return to the old
        // position.
        val subscription = RxUtils.observeOnMain(sectionEvents).doOnNext {
            undoSnackbar?.dismissIfShown()
            undoSnackbar = null
        }.subscribe()

        disposables.add(subscription)

    }

    override fun onDestroy() {
        undoSnackbar = null
        for (c in disposables) {
            c.dispose()
        }
    }

    abstract val contentView: View

    protected abstract val layoutManager: LinearLayoutManager

    protected abstract val recyclerView: RecyclerView

    protected abstract fun createState(): SectionUsageTracker

    abstract fun onScrollSettled()

    object SectionEventFilter {

        fun matches(it: Section.FeedLoadResult): Boolean {
            return it is Section.FeedLoadResult.LoadingEvent
        }
    }
}
