/*
 * Profile header row. It binds the section to a ProfileHeaderView and fills a MetricBar from the
 * section's sidebar groups as they arrive. Taps on the followers count or on a metric go to the
 * ActionHandler with the metric type. For the "flipboard" service, a placeholder metric fills the
 * bar until a group with metrics arrives. The subscription is tied to itemView through bindTo.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.ViewGroup
import app.ads2.ActionHandler
import app.math.StringFormatter
import app.rx.ApiSubscriber
import app.rx.bindTo
import flipboard.core.R
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.MetricBar
import flipboard.gui.board.ProfileHeaderView
import flipboard.model.Metric
import flipboard.model.SidebarGroup
import flipboard.service.Section

class ProfileHeaderViewHolder(
    parent: ViewGroup,
    private val actionHandler: ActionHandler
) : PackageItemViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.feed_header_profile, parent, false)
), ActivePageRecyclerViewWrapper.VisibilityAware {

    private val profileHeaderView = itemView.findViewById<ProfileHeaderView>(R.id.feed_header_profile_header).apply {
        onFollowersClickListener = { onFollowersClick() }
    }
    private val metricBar = itemView.findViewById<MetricBar>(R.id.feed_header_profile_metric_bar).apply {
        onMetricClickListener = { onMetricClick(it) }
    }

    /**
     * A followers tap is reported under the same "follower" type that the metric bar uses.
     */
    private fun onFollowersClick(): Unit = actionHandler.onMetricClicked("follower")

    private fun onMetricClick(metricType: String) = actionHandler.onMetricClicked(metricType)

    override fun bind(packageItem: PackageItem, section: Section) {
        profileHeaderView.bindSection(section)

        if (section.service == "flipboard") {
            // Placeholder metric, removed once the sidebar groups arrive.
            metricBar.addMetric(
                Metric("placeholder", "", 0, ""))
        }

        // Errors are handled by ApiSubscriber; every emission runs onSidebarGroups again.
        section
            .sidebarGroups
            .doOnNext { onSidebarGroups(it, section) }
            .bindTo(itemView)
            .subscribe(ApiSubscriber())
    }

    private fun onSidebarGroups(sidebarGroups: List<SidebarGroup>, section: Section) {
        // Only the first group with a non-null metrics list is used, capped at four entries; if no
        // group has metrics the method returns early, and any placeholder stays.
        val metrics =
            sidebarGroups.firstOrNull { it.metrics != null }
                ?.metrics
                ?.asSequence()
                ?.filter { handleFollowerMetric(it) }
                ?.take(4)
                ?.toList() ?: return

        if (section.service == "flipboard") {
            metricBar.removeMetric("placeholder")
        }

        // The lambda is true only for a non-null "articles" type.
        metricBar.addMetrics(metrics) { it != null && isArticlesMetric(it) }
        metricBar.selectedMetric = "articles"
    }

    private fun handleFollowerMetric(metric: Metric): Boolean {
        // The filter above keeps every metric, since this always returns true; its effect is to
        // set the followers text from a "follower" metric, with the value formatted into the
        // placeholder string.
        val include = (metric.type == "follower")
        if (include) {
            profileHeaderView.setFollowersCount(
                StringFormatter.format(
                    itemView.resources.getString(R.string.follower_header_view_placeholder_format),
                    metric.value
                )
            )
        }

        return true
    }

    private fun isArticlesMetric(s: String): Boolean =
        "articles".equals(s)
}
