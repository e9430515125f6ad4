package app.drawer

import flipboard.service.Section

/*
    Orders sections by their display title
 */
class SectionComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        // Casts both items to Section, so T must be Section or a subtype, or this throws
        // ClassCastException.
        return compareValues((first as Section).displayTitle, (second as Section).displayTitle)
    }
}
