package app.tv.home

import com.flipboard.data.models.ValidSectionLink
import app.tv.home.TvHomeAdapter.Companion.RowType

/**
 * A single section, shown with its avatar, title and follow button.
 */
class SectionRowItem(
    val sectionLink: ValidSectionLink,
) : HomeItem(RowType.SECTION_ROW)
