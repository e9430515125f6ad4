package app.tv.home

import com.flipboard.data.models.ValidSectionLink
import app.tv.home.TvHomeAdapter.Companion.RowType

/**
 * A single row for one section link: its image, title and a follow button.
 */
class SectionRowItem(
    val sectionLink: ValidSectionLink,
) : HomeItem(RowType.SECTION_ROW)
