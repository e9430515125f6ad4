/*
 * Extends the status layout with a 32 dp avatar added as the first child, above the author line in
 * the vertical layout. The avatar is loaded, cropped to a circle, after the parent's bind.
 */
package flipboard.gui.section.item

import android.content.Context
import android.widget.ImageView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * A note written on Flipboard (not one of a third-party service), shown as a status with its
 * author's avatar in front of the author's name.
 */
class VenetiaNotesItemView(context: Context) : StatusItemView(context, null) {

    private val avatarSize = (resources.displayMetrics.density * 32).toInt()
    private val avatarView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
    }

    init {
        addView(avatarView, 0, LayoutParams(avatarSize, avatarSize))
    }

    override fun bindItem(parentSection: Section?, section: Section?, item: FeedItem?) {
        super.bindItem(parentSection, section, item)
        val avatar = item?.authorImage
        // A null item, or one without an author image, hides the avatar, so no empty square is
        // left.
        avatarView.visibility = if (avatar != null) VISIBLE else GONE
        if (avatar != null) {
            ImageLoader.with(context).load(avatar).circle().into(avatarView)
        }
    }
}
