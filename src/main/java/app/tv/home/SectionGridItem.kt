package app.tv.home

import com.flipboard.data.models.ValidSectionLink
import app.tv.home.TvHomeAdapter.Companion.RowType

/**
 * A row of category section links.
 */
class SectionGridItem(
    val sectionLinks: List<ValidSectionLink>,
) : HomeItem(RowType.SECTION_GRID_ROW)
