/*
 * Holds the section links shown together in one publisher grid row.
 */
package app.tv.home

import com.flipboard.data.models.ValidSectionLink
import app.tv.home.TvHomeAdapter.Companion.RowType

class PublisherGridItem(
    val sectionLinks: List<ValidSectionLink>,
) : HomeItem(RowType.PUBLISHER_GRID_ROW)
