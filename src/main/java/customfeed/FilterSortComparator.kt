/*
 * Orders topic feed sources by ascending title, using compareValues.
 */
package customfeed

import java.util.Comparator

class FilterSortComparator : Comparator<TopicFeedSource> {
    override fun compare(first: TopicFeedSource, second: TopicFeedSource): Int {
        return compareValues(first.title, second.title)
    }
}
