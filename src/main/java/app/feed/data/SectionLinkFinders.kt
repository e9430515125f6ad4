/*
 * Each function forwards to the matching link lookup on the list and returns its match or null.
 */
package app.feed.data

import com.flipboard.data.models.ValidSectionLink

// "find" forms of authorSectionLink and magazineSectionLink, as extensions and as plain calls.

fun List<ValidSectionLink>.findAuthorSectionLink(): ValidSectionLink? = authorSectionLink()

/**
 * The JvmName is needed because this function and the extension above would both compile to a
 * static method of the same name taking a list.
 */
@JvmName("findAuthorSectionLinkIn")
fun findAuthorSectionLink(links: List<ValidSectionLink>): ValidSectionLink? = links.authorSectionLink()

fun List<ValidSectionLink>.findMagazineSectionLink(): ValidSectionLink? = magazineSectionLink()

@JvmName("findMagazineSectionLinkIn")
fun findMagazineSectionLink(links: List<ValidSectionLink>): ValidSectionLink? = links.magazineSectionLink()
