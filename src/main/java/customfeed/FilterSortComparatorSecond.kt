/*
 * Orders topic feed sources by ascending title, the same ordering as FilterSortComparator.
 */
package customfeed

import java.util.Comparator

class FilterSortComparatorSecond : Comparator<TopicFeedSource> {
    override fun compare(first: TopicFeedSource, second: TopicFeedSource): Int {
        return compareValues(first.title, second.title)
    }
}
