package content

import com.flipboard.data.models.ValidSectionLink

/** Lookups in an item's or comment's section links. */
object SectionLinks {

    /** The first link to a magazine, or null. */
    @JvmStatic
    fun findMagazine(links: List<ValidSectionLink>): ValidSectionLink? = links.firstOrNull { it.isMagazine }
}
