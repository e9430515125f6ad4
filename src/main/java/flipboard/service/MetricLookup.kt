package flipboard.service

import io.reactivex.rxjava3.functions.Function
import flipboard.model.Metric
import flipboard.model.SidebarGroup
import app.rx.Optional2

/**
 * Looks up the first metric of the given type across a list of sidebar groups.
 */
private class MetricLookup(private val metricType: String) : Function<List<SidebarGroup>, Optional2<Metric>> {

    /**
     * Groups with null metrics are skipped; an empty Optional2 results when no metric matches, and
     * null entries inside a list never match.
     */
    override fun apply(groups: List<SidebarGroup>): Optional2<Metric> = Optional2(
        groups
            .filter { it.metrics != null }.flatMap { it.metrics }
            .firstOrNull { it?.type == metricType })
}
