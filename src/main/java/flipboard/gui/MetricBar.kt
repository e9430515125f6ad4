/*
 * Shows a horizontal row of metric items, each with a name and a value, and tracks which one is
 * selected. Item views are kept in a map keyed by metric type, so each type appears at most once.
 * The `selectableMetric` predicate decides which types may become selected: it rejects everything
 * until `addMetrics` or a direct assignment replaces it. Selection changes come from either the
 * `selectedMetric` setter or an item click; both update the item views, whose `setSelected`
 * override switches their text colours.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.core.AppResources
import flipboard.model.Metric
import metrics.MetricCountFormatter
import metrics.MetricFormatter
import app.feed.text.resolveThemeColor

/**
 * Horizontal row of metric items; each item shows a metric's name and value and can be selected.
 */
class MetricBar(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    /**
     * One entry per metric type; `addMetricView` checks it to skip duplicates, and the update
     * methods use it to find the view to rebind.
     */
    private val metricViews = mutableMapOf<String, MetricItemView>()
    var onMetricClickListener: ((String) -> Unit)? = null
    /**
     * Types rejected by `selectableMetric` are ignored, so with the default predicate assigning
     * this has no effect. An accepted type marks its own view selected and every other view
     * unselected.
     */
    var selectedMetric: String? = null
        set(type) {
            if (selectableMetric(type)) {
                field = type
                metricViews.forEach {
                    it.value.isSelected = type == it.key
                }
            }
        }
    /**
     * Both colours are resolved from the theme in init and applied by
     * `MetricItemView.setSelected`.
     */
    var selectedTextColor = 0
    var unselectedTextColor = 0
    var selectableMetric: (String?) -> Boolean = { _: String? -> false }

    init {
        selectedTextColor = context.resolveThemeColor(AppResources.attr.textPrimary)
        unselectedTextColor = context.resolveThemeColor(AppResources.attr.textTertiary)
        orientation = HORIZONTAL
    }

    fun addMetric(metric: Metric): View? {
        return addMetricView(metric)
    }

    /**
     * Returns null and leaves the existing view unchanged when the type is already present; use
     * `updateMetric` to change its values. `addAtStart` inserts at index 0 instead of appending.
     */
    fun addMetricView(metric: Metric, addAtStart: Boolean = false): View? {
        if (!metricViews.containsKey(metric.type)) {
            val metricView = MetricItemView(context).apply {
                setMetricType(metric.type)
                bind(MetricFormatter.format(metric), metric.value)
            }
            if (addAtStart) {
                addView(metricView, 0)
            } else {
                addView(metricView)
            }
            metricViews[metric.type] = metricView

            return metricView
        }
        return null
    }

    fun removeMetric(metricType: String) {
        if (metricViews.containsKey(metricType)) {
            removeView(metricViews[metricType])
            metricViews.remove(metricType)
        }
    }

    /**
     * The predicate is stored before the views are added. Item click listeners read the property
     * when clicked, so replacing it later also affects existing items.
     */
    fun addMetrics(metrics: List<Metric>, isSelectableMetric: (String?) -> Boolean) {
        selectableMetric = isSelectableMetric
        metrics.forEach {
            addMetricView(it)
        }
    }

    /**
     * Unknown types are ignored. An item is hidden only when `hideIfZero` is true and `raw` is at
     * most 0: raw 0 with `hideIfZero` true gives GONE, and raw 0 with `hideIfZero` false gives
     * VISIBLE.
     */
    fun updateMetric(metric: Metric, hideIfZero: Boolean = false) {
        metricViews[metric.type]?.let {
            it.bind(MetricFormatter.format(metric), metric.value)
            it.visibility =
                if (metric.raw > 0 || hideIfZero.not()) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
        }
    }

    /**
     * Works like `updateMetric`, but the label comes from `MetricCountFormatter` and the value
     * text is the count itself, for example 3 becomes "3".
     */
    fun updateMetricCount(metricType: String, newCount: Int, hideIfZero: Boolean = false) {
        metricViews[metricType]?.let {
            it.bind(MetricCountFormatter.format(metricType, newCount), newCount.toString())
            it.visibility =
                if (newCount > 0 || hideIfZero.not()) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
        }
    }

    private inner class MetricItemView(context: Context) : LinearLayout(context) {
        private val nameTextView: TextView by bindView(AppResources.id.metric_name)
        private val valueTextView: TextView by bindView(AppResources.id.metric_value)

        init {
            // The layout is inflated into this view as its root, so the text views found by id are
            // its children.
            LayoutInflater.from(context).inflate(AppResources.layout.profile_metric_bar_item, this)
            orientation = VERTICAL
            setBackgroundResource(AppResources.drawable.rich_item_grey_selector)
        }

        fun bind(displayName: String, value: String) {
            nameTextView.text = displayName
            valueTextView.text = value
        }

        fun setMetricType(type: String) {
            // Selectability is checked when the item is clicked. Assigning `selectedMetric` goes
            // through the outer setter, which updates every item. The listener runs on every
            // click, even when the type is not selectable.
            setOnClickListener {
                if (selectableMetric(type)) {
                    selectedMetric = type
                    isSelected = true
                }
                onMetricClickListener?.invoke(type)
            }
            // The new item starts with the same selection state as the current `selectedMetric`.
            isSelected = type == selectedMetric
        }

        /**
         * Selection may be set by the bar's setter, by a click or by the framework; the text
         * colours follow it in every case.
         */
        override fun setSelected(selected: Boolean) {
            super.setSelected(selected)
            val textColor = if (selected) selectedTextColor else unselectedTextColor
            nameTextView.setTextColor(textColor)
            valueTextView.setTextColor(textColor)
        }
    }
}
