/*
 * Header view for a community group section, showing title, author description, cover image and a
 * metric bar. `bindSection` fills the text and loads the image when a URL exists. It also
 * subscribes to the section's sidebar stream, keeps only magazine sidebar groups, and shows the
 * metrics of the first group that has any. Metric taps are ignored for logged-out users, and a
 * "contributors" tap opens the members sheet.
 */
package community

import ads.reporting.SectionSwitcherTracker
import app.ads2.getFlipboardActivity
import app.feed.text.UiUtils
import app.math.RxUtils
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.gui.bindView
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

class GroupHeaderView(context: Context) : FrameLayout(context) {
    private val titleTextView: TextView by bindView(R.id.community_group_header_title)
    private val subtitleTextView: TextView by bindView(R.id.community_group_header_subtitle)
    private val backgroundImageView: FLMediaView by bindView(R.id.community_group_header_image)
    private val metricBar: MetricBar by bindView(R.id.community_group_header_metric_bar)

    init {
        // Inflates the header layout into this `FrameLayout`; the `bindView` properties are first
        // read after this line.
        LayoutInflater.from(context).inflate(R.layout.community_group_header, this)
        (titleTextView.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
            if (FlipboardManager.instance.isTabletMode) {
                resources.getDimensionPixelOffset(R.dimen.item_space_overflow)
            } else {
                0
            }
        // Both colors are white, so selected and unselected metrics look the same.
        metricBar.selectedTextColor = UiUtils.getColorRes(context, R.color.white)
        metricBar.unselectedTextColor = UiUtils.getColorRes(context, R.color.white)
    }

    fun bindSection(section: Section) {
        UiUtils.setTextOrHide(titleTextView, section.displayTitle)
        UiUtils.setTextOrHide(subtitleTextView, section.communityInfo.authorDescription)

        val imageUrl = section.coverImageUrl
        // A null URL leaves the image view as it was.
        if (imageUrl != null) {
            ImageLoader.with(context)
                .load(imageUrl)
                .into(backgroundImageView)
        }

        // Each emission passes through `MagazineSidebarFilter` and then `showMetrics`; `subscribe`
        // is called with no handlers, and each `bindSection` call starts another subscription.
        RxUtils.schedule(section.sidebarSource.map(MagazineSidebarFilter))
            .doOnNext(object : Consumer<List<SidebarGroup>> {
                override fun accept(value: List<SidebarGroup>) {
                    showMetrics(value)
                }

                fun showMetrics(sidebarGroups: List<SidebarGroup>) {
                    // Only the first group that has metrics is shown.
                    val metricGroup = sidebarGroups.firstOrNull { g -> !g.metrics.isNullOrEmpty() }
                    metricGroup?.let {
                        // The lambda given with the metrics routes to `accepts`, which returns
                        // false for every type.
                        metricBar.addMetrics(it.metrics) { type ->
                            accepts(type)
                        }
                    }
                }

                fun accepts(type: String?): Boolean {
                    return false
                }
            })
            .subscribe()

        // The listener is replaced on each bind and captures the latest section.
        metricBar.onMetricClickListener = { metricType -> onMetricClicked(this@GroupHeaderView, section, metricType) }
    }

    /**
     * Keeps the magazine sidebar groups that have items and a "sidebar" render hint.
     */
    private object MagazineSidebarFilter : Function<List<SidebarGroup>, List<SidebarGroup>> {
        /**
         * Order is kept. For example, [magazines group with a sidebar hint and items, magazines
         * group with no sidebar hint, people group with a sidebar hint] leaves only the first. A
         * group whose `items` is null is dropped even when it has the hint.
         */
        override fun apply(sidebarGroups: List<SidebarGroup>): List<SidebarGroup> {
            val result: MutableList<SidebarGroup> = ArrayList()
            for (group in sidebarGroups) {
                if ("magazines" == group.usageType) {
                    val hints = group.renderHints.firstOrNull { h -> "sidebar" == h.type }
                    if (hints != null && group.items != null) {
                        result.add(group)
                    }
                }
            }
            return result
        }
    }

    companion object {
        private fun onMetricClicked(view: GroupHeaderView, section: Section, metricType: String) {
            // Logged-out users get no response to metric taps.
            if (FlipboardManager.instance.user.isNotLoggedIn) {
                return
            }

            // Only "contributors" has an action; other metric types are ignored.
            if ("contributors" == metricType) {
                SectionSwitcherTracker.showMembersSheet(view.getFlipboardActivity(), section, "layout")
            }
        }
    }
}
