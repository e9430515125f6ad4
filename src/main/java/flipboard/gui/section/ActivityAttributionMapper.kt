/*
 * Builds the attribution text for an activity item by combining follower header text, taken from
 * the metric when one is present, with the section link's description.
 */
package flipboard.gui.section

import io.reactivex.rxjava3.functions.Function
import flipboard.core.R
import flipboard.model.FeedSectionLink
import flipboard.model.Metric
import app.rx.Optional2

internal class ActivityAttributionMapper(private val link: FeedSectionLink?, private val guide: SectionContentGuide) :
    Function<Optional2<Metric>, String> {
    override fun apply(optionalMetric: Optional2<Metric>): String {
        val metric = optionalMetric.get()
        val followerText = if (metric != null) FeedItemAttribution.getFollowerHeaderText(
            guide.activity, metric
        ) else null
        var linkText = link?.description
        if (linkText == null) {
            linkText = ""
        }
        // Three outcomes: no follower text returns the link text, which may be empty; blank link
        // text returns the follower text alone; otherwise the result is follower text, then the
        // separator string, then the description.
        return if (followerText == null) {
            linkText
        } else if (linkText.isBlank()) {
            followerText
        } else {
            followerText + guide.activity.getString(
                R.string.attribution_inline_activity_separator
            ) + linkText
        }
    }

}
