/*
 * Renders an IntroItem as intro text, with the author name and description shown when present.
 * Each bind stores the item and fills the three views. A tap on the author name opens the stored
 * item's section link through the ActionHandler, and does nothing when that link is null.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.ads2.ActionHandler
import app.feed.text.UiUtils
import flipboard.core.R
import flipboard.service.Section

class IntroViewHolder(parent: ViewGroup, actionHandler: ActionHandler) : PackageItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_item_intro, parent, false)) {

    private val introText: TextView = itemView.findViewById(R.id.package_item_intro_text)
    private val authorName: TextView = itemView.findViewById(R.id.package_item_intro_author_name)
    private val authorDescription: TextView = itemView.findViewById(R.id.package_item_intro_author_description)

    /**
     * Assigned on every bind and read by the author click listener. A tap that arrives before the
     * first bind would throw an uninitialized-property error.
     */
    private lateinit var introItem: IntroItem

    init {
        authorName.setOnClickListener { openAuthorLink(actionHandler) }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        introItem = packageItem as IntroItem
        introText.text = introItem.title
        UiUtils.setTextOrHide(authorName, introItem.authorName)
        UiUtils.setTextOrHide(authorDescription, introItem.authorDescription)
    }

    private fun openAuthorLink(actionHandler: ActionHandler) {
        introItem.sectionLink?.let { actionHandler.openSectionLink(it) }
    }
}
