/*
 * The contract for feed items that expose an author's name and section link.
 */
package app.feed.data

import com.flipboard.data.models.ValidSectionLink

interface Authored {
    val authorName: String?
    val authorSectionLink: ValidSectionLink?
}
