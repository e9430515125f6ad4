/*
 * Presents an invite as a magazine-cover page. It hands the parent page view a placeholder loading
 * Group built on the one-up backup template and a synthetic feed item. On init it creates a
 * SectionCoverView bound to the section and invite, and adds it as a page item.
 */
package flipboard.gui.section

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import flipboard.gui.cover.SectionCoverView
import flipboard.model.FeedItem
import flipboard.model.Invite
import flipboard.service.Section

@SuppressLint("ViewConstructor")
class InviteCoverView(context: Context, val invite: Invite, section: Section, parentSection: Section?, navFrom: String) :
        SectionPageView(context, Group(
                null,
                SectionPageTemplates.backupTemplate,
                FeedItem("synthetic-client-unknown-item-type"),
                Group.PageType.LOADING
        ), section, parentSection, null, navFrom) {

    /**
     * Draws nothing itself; the cover view added in init supplies what is shown.
     */
    override fun drawContent(canvas: Canvas, textPaint: Paint) = Unit

    init {
        val coverView = SectionCoverView(context)
        coverView.bindInvite(section, invite)
        addItem(SectionCoverItem(coverView))
        isMagazineCoverPage = true
    }
}
