/*
 * Renders a community section's header: a banner image, the section title, an optional author
 * description and a white metric bar. The init block styles the bar and wires its click callback.
 * Each bind fills the image and text from the Section right away. It then loads the section's
 * sidebar groups on an IO thread and, back on the main thread, adds metrics from the first
 * suitable group to the bar. Tapping the contributors metric opens a layout through the
 * ActionHandler, unless the current user is read-only.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.ads2.ActionHandler
import app.feed.text.UiUtils
import app.math.RxUtils
import app.rx.ApiSubscriber
import flipboard.core.R
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

class CommunityHeaderViewHolder(
    parent: ViewGroup,
    private val actionHandler: ActionHandler
) : PackageItemViewHolder(
    LayoutInflater.from(parent.context).inflate(
        R.layout.feed_header_community,
        parent,
        false
    )
), ActivePageRecyclerViewWrapper.VisibilityAware {

    private val backgroundImage: FLMediaView = itemView.findViewById(R.id.feed_header_community_background_image)
    private val titleView: TextView = itemView.findViewById(R.id.feed_header_community_title)
    private val subtitleView: TextView = itemView.findViewById(R.id.feed_header_community_subtitle)
    private val metricBar: MetricBar = itemView.findViewById(R.id.feed_header_community_metric_bar)

    init {
        // The selected and unselected colors are both white, so selecting a metric does not change
        // its label color.
        metricBar.selectedTextColor = UiUtils.getColorRes(itemView.context, R.color.white)
        metricBar.unselectedTextColor = UiUtils.getColorRes(itemView.context, R.color.white)
        metricBar.onMetricClickListener = { onMetricClick(it) }
    }

    /**
     * Every metric tap other than contributors is ignored, and so is a tap from a read-only user.
     */
    private fun onMetricClick(metricType: String) {
        if (!FlipboardManager.instance.user.isReadOnly && metricType == "contributors") {
            actionHandler.openLayout()
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val authorBannerUrl = section.authorBannerUrl
        if (authorBannerUrl != null) {
            ImageLoader.with(itemView.context)
                .loadUrl(authorBannerUrl)
                .into(backgroundImage)
        } else {
            // This clears any banner left from an earlier bind when the reused holder now shows a
            // section with no banner URL.
            backgroundImage.reset()
        }
        titleView.text = section.displayTitle
        UiUtils.setTextOrHide(subtitleView, section.meta.authorDescription)
        // The emitted list is used only on the main thread. If no filtered group has non-empty
        // metrics, the bar is left unchanged. The subscription handle is not stored, so each bind
        // starts a new load.
        RxUtils.observeOnMain(
            RxUtils.subscribeOnIo(section.sidebarGroups)
                .map { sidebarGroups ->
                    sidebarGroups.filter {
                        // A group is kept only when it has the magazine usage type, at least one
                        // render hint of type "sidebar", and non-null items. For example, a
                        // magazine group whose only hint is "inline" is dropped.
                        it.isMagazineUsageType() &&
                            it.renderHints.any { hint -> hint.type == "sidebar" } &&
                            it.items != null
                    }
                }
        ).doOnNext { sidebarItems ->
                sidebarItems.firstOrNull { !it.metrics.isNullOrEmpty() }
                    ?.let { metricBar.addMetrics(it.metrics) { false } }
            }.subscribe(ApiSubscriber())

    }
}
