package app.feed.data

import com.flipboard.data.models.ValidSectionLink

/**
 * Returns the first author section link in the list, or null if there is none
 */
fun List<ValidSectionLink>.authorSectionLink(): ValidSectionLink? {
    // Linear scan returning the first match; an empty list gives null.
    this.forEach { if (it.isAuthor) return it }
    return null
}

/**
 * Returns the first magazine section link in the list, or null if there is none
 */
fun List<ValidSectionLink>.magazineSectionLink(): ValidSectionLink? {
    // First magazine link in list order wins; later matches are ignored.
    this.forEach { if (it.isMagazine) return it }
    return null
}
