/*
 * Holds a group title and the optional link its view-all control opens.
 */
package app.tv.home

import com.flipboard.data.models.ValidSectionLink
import app.tv.home.TvHomeAdapter.Companion.RowType

class GroupHeaderItem(
    val title: String,
    val sectionLink: ValidSectionLink? = null,
) : HomeItem(RowType.GROUP_HEADER)
