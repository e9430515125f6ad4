/*
 * A fixed text row is built once in the constructor. bind only installs the click listener and
 * replaces any earlier one, so a recycled holder always opens compose for the section it was last
 * bound to.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.feed.packages.PackageItem
import app.feed.packages.PackageItemViewHolder
import app.feed.text.UiUtils
import composer.FlipComposeActivity
import flipboard.core.R
import flipboard.service.Section

/**
 * The row at the top of a feed that invites the reader to post to it: a tap opens the compose
 * screen for the row's section.
 */
class ComposeViewHolder(context: Context) : PackageItemViewHolder(
    TextView(context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val padding = context.resources.getDimensionPixelSize(R.dimen.spacing_16)
        setPadding(padding, padding, padding, padding)
        setText(R.string.flip_compose_caption_placeholder_default)
        /**
         * The colour comes from a theme attribute, so it follows the current theme.
         */
        setTextColor(UiUtils.resolveThemeColor(context, R.attr.textSecondary))
    }
) {
    override fun bind(packageItem: PackageItem, section: Section) {
        // The section is captured at bind time, and the tap launches compose with the literal
        // "layout" as its origin.
        itemView.setOnClickListener { view ->
            view.context.startActivity(FlipComposeActivity.createIntent(view.context, section, "layout"))
        }
    }
}
