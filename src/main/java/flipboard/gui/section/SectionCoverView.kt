/*
 * Overlay on a section cover that shows an optional logo and an action button. The button's icon
 * and tap behaviour depend on the type of the bound section. bindSection wires the tap handler and
 * sets both views' visibility. setActive shows a personalize tip when the page becomes active for
 * a personalizable section.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import flipboard.core.R
import flipboard.gui.ContextMenuPopup
import flipboard.gui.FLChameleonImageView
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.io.CacheManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import ads.reporting.MagazineHelper
import ads.reporting.SectionActions
import app.rx.ApiSubscriber
import flipboard.gui.Activatable
import app.ads2.UserCommsManager
import app.ads2.flipboardActivity

class SectionCoverView(context: Context,
        attrs: AttributeSet? = null) : FrameLayout(context, attrs), Activatable {

    /**
     * Runs before the property initializers below, which look up views inside this inflated
     * layout; placed after them, those lookups would find nothing.
     */
    init {
        View.inflate(context, R.layout.section_cover_overlay, this)
    }

    private val logoView: ImageView = findViewById<ImageView>(R.id.page_overlay_logo).apply { visibility = View.GONE }
    private val actionButton: FLChameleonImageView = findViewById<FLChameleonImageView>(R.id.page_overlay_action_button).apply { visibility = View.GONE }
    private var showButton: Boolean = false
    private var personalized = false

    fun bindSection(section: Section, showLogo: Boolean) {
        // Branches are checked in order, so a magazine that is also a user section gets the
        // magazine menu, and only when the user's magazine is found by its target. Types that
        // match no branch do nothing when tapped.
        actionButton.setOnClickListener { view ->
            when {
                section.isMagazine() -> {
                    val magazine = FlipboardManager.instance.user.findMagazineByTarget(section.tocSection.magazineTarget)
                    if (magazine != null) {
                        MagazineHelper.showMagazineMenu(flipboardActivity, section, magazine, UsageEvent.MethodEventData.overflow_menu, "home_carousel")
                    }
                }
                section.isUserSection() -> {
                    SectionActions.showSectionOptions(flipboardActivity, section, UsageEvent.MethodEventData.cover, "home_carousel")
                }
                section.isCoverStories() || section.isTopic() || section.isBoard() -> {
                    BoardCustomizePresenter.show(flipboardActivity, section, UsageEvent.MethodEventData.cover, "home_carousel")
                }
                section.tocSection.dynamicFeed -> {
                    ContextMenuPopup(context, view).also { popup ->
                        popup.addItem(R.string.hide_permanently) { hideSectionPermanently(section) }
                        popup.show()
                    }
                }
                else -> {
                }
            }
        }
        // The button shows for editable sections, dynamic feeds or the user's own magazines; the
        // click handler is set either way.
        showButton = section.isEditable() || section.tocSection.dynamicFeed || FlipboardManager.instance.user.isOwnMagazine(section)
        // && binds tighter than ||, so the user-section exclusion applies only to boards; a cover
        // stories or topic section is always personalized.
        personalized = section.isCoverStories() || section.isTopic() || section.isBoard() && !section.isUserSection()
        if (personalized) {
            actionButton.setImageResource(R.drawable.ic_personalize)
            actionButton.setBackgroundResource(R.drawable.semi_transparent_square_overlay)
        } else {
            actionButton.setImageResource(R.drawable.ic_caret)
        }
        logoView.visibility = if (showLogo && section.isCoverStories()) View.VISIBLE else View.GONE
        actionButton.visibility = if (showButton) View.VISIBLE else View.GONE
    }

    private fun hideSectionPermanently(section: Section) {
        CacheManager.hideSection(section).subscribe(ApiSubscriber())
    }

    /**
     * The tip is shown each time the view becomes active while personalized, and the argument is
     * returned unchanged.
     */
    override fun setActive(active: Boolean): Boolean {
        if (active && personalized) {
            UserCommsManager.showPersonalizeTip(context, actionButton)
        }
        return active
    }
}
