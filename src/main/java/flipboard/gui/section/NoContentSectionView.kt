/*
 * Section page shown when a section has no content: the superclass gets a placeholder LOADING
 * group built on the backup template, and init inflates a NoContentView bound to the section as
 * the page's content. hideLoadingLater turns off that view's loading state on the main thread.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import flipboard.core.R
import flipboard.gui.NoContentView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.feed.text.resolveThemeColor

class NoContentSectionView(context: Context, section: Section, parentSection: Section?, navFrom: String, hideHeader: Boolean = false) :
    SectionGroupView(context, Group(null, SectionPageTemplates.backupTemplate, FeedItem("synthetic-client-unknown-item-type"), Group.PageType.LOADING).also {
        it.hideHeader = hideHeader
    }, section, parentSection, null, navFrom) {

    private var noContentView: NoContentView

    init {
        setBackgroundColor(resolveThemeColor(context, R.attr.backgroundDefault))
        noContentView = View.inflate(context, R.layout.no_content, null) as NoContentView
        noContentView.section = section
        addContent(noContentView)
    }

    override fun isReloadable(): Boolean {
        return false
    }

    fun hideLoadingLater() {
        FlipboardManager.instance.runOnMainThread {
            hideLoading(this)
        }
    }

    private fun hideLoading(view: NoContentSectionView) {
        view.noContentView.setLoading(false)
    }

    override fun onRelease() {}

    override fun drawContent(canvas: Canvas, textPaint: Paint) {}
    override fun onTimeSpent(timeSpentMillis: Long) {}
}
