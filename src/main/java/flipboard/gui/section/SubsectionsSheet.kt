/*
 * Builds a bottom sheet from the constructor's values each time show is called: a padded vertical
 * column with the heading, an optional description and, when subsections are given, a list of
 * them. Every call makes a new dialog, so no view state carries over between showings. A pick
 * always dismisses the sheet before passing the link either to the callback or to the generic
 * section opener.
 */
package flipboard.gui.section

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.ValidSectionLink
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import flipboard.space.SubsectionsAdapter

/**
 * The sheet a section page's title opens: the title of the section (of its [parentSection] when
 * the page shows one of its [subsections]) over the list of subsections, the shown one selected.
 * Picking another one hands it to [onSubsectionSelected] when the page switches subsections
 * itself, and opens it otherwise.
 */
class SubsectionsSheet(
    private val activity: FlipboardActivity,
    private val section: Section,
    private val parentSection: Section? = null,
    private val subsections: List<ValidSectionLink>? = null,
    private val onSubsectionSelected: ((ValidSectionLink) -> Unit)? = null
) {
    fun show() {
        val dialog = BottomSheetDialog(activity)
        // 16 dp converted to pixels; on a density-2 screen this is 32 px.
        val padding = (16 * activity.resources.displayMetrics.density).toInt()
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        content.addView(TextView(activity).apply {
            text = (parentSection ?: section).title
            textSize = 20f
        })
        (parentSection ?: section).description?.let { description ->
            content.addView(TextView(activity).apply { text = description })
        }
        // A null or empty list leaves the list out, so the sheet shows only the heading and the
        // description.
        val links = subsections.orEmpty()
        if (links.isNotEmpty()) {
            val adapter = SubsectionsAdapter()
            adapter.setShowUnderline(false)
            // indexOfFirst gives -1 when no link has the shown section's remoteId.
            adapter.updateSubsections(links, links.indexOfFirst { it.remoteId == section.remoteId }) { link ->
                dialog.dismiss()
                val handler = onSubsectionSelected
                if (handler != null) {
                    handler(link)
                } else {
                    FeedActionsHandler.openSectionLink(activity, link, "layout_nav_bar")
                }
            }
            content.addView(RecyclerView(activity).apply {
                layoutManager = LinearLayoutManager(activity)
                this.adapter = adapter
            }, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        dialog.setContentView(content)
        dialog.show()
    }
}
