/*
 * Turns a metric into the text of its label. format prefers the display name sent with the metric.
 * When that name is missing or blank, format hands the type and raw count to MetricCountFormatter,
 * which looks up a singular or plural label for known types.
 */
package metrics

import flipboard.model.Metric

/** The label of a profile or magazine metric, as its metric bar shows it. */
object MetricFormatter {

    /** The server's display name for [metric], or the label of its type and count. */
    @JvmStatic
    fun format(metric: Metric): String =
        metric.displayName?.takeIf { it.isNotBlank() } ?: MetricCountFormatter.format(metric.type, metric.raw)
}

/** The label of a metric type for a count, singular for one and plural otherwise. */
object MetricCountFormatter {

    /** Singular and plural label of each metric type. */
    private val labels = mapOf(
        Metric.TYPE_FOLLOWERS to ("Follower" to "Followers"),
        Metric.TYPE_FOLLOWERS_FEDIVERSE to ("Fediverse follower" to "Fediverse followers"),
        Metric.TYPE_FOLLOWING to ("Following" to "Following"),
        Metric.TYPE_ARTICLES to ("Article" to "Articles"),
        Metric.TYPE_CONTRIBUTORS to ("Contributor" to "Contributors"),
        Metric.TYPE_VIDEOS to ("Video" to "Videos"),
        Metric.TYPE_FAVORITE to ("Favorite" to "Favorites"),
        Metric.TYPE_MAGAZINE_COUNT to ("Magazine" to "Magazines"),
        Metric.TYPE_STORYBOARD_COUNT to ("Storyboard" to "Storyboards"),
    )

    /** An unknown type shows as itself, with its first letter in upper case. */
    @JvmStatic
    fun format(metricType: String, count: Int): String {
        // An unknown type ignores the count, so "likes" shows as "Likes" for any count.
        val label = labels[metricType] ?: return metricType.replaceFirstChar { it.uppercase() }
        // Only a count of exactly one is singular: followers with 1 gives "Follower", and with 0
        // or 2 gives "Followers". Following reads the same either way.
        return if (count == 1) label.first else label.second
    }
}
