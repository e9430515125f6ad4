/*
 * PagerAdapter that builds a fresh FrameLayout card for each page, with a centre-cropped image
 * filling it and a padded, shadowed title along its bottom edge. The card view itself is the page
 * key: isViewFromObject compares it by identity and destroyItem removes it from the container.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import flipboard.core.R
import flipboard.gui.section.SectionLauncher
import flipboard.model.ConfigSection
import flipboard.util.ImageLoader

/**
 * The cards of an auto-scrolling carousel in the content guide: each page shows one section's
 * image with its title over it, and a tap opens the section.
 */
class SectionCardAdapter(private val context: Context, private val sections: List<ConfigSection>) : PagerAdapter() {

    override fun getCount(): Int = sections.size

    override fun isViewFromObject(view: View, item: Any): Boolean = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val section = sections[position]
        val card = FrameLayout(context)
        val imageView = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(context.getColor(R.color.gray_dark))
        }
        card.addView(imageView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The brick's largest image is preferred, then the section's own image.
        val imageUrl = section.brick?.let { it.largeURL ?: it.mediumURL ?: it.imageURL } ?: section.imageURL
        if (imageUrl != null) {
            ImageLoader.with(context).loadUrl(imageUrl).into(imageView)
        }
        val space = context.resources.getDimensionPixelSize(R.dimen.item_space)
        val titleView = TextView(context).apply {
            text = section.title
            setTextColor(context.getColor(R.color.white))
            // The shadow keeps white text legible over light parts of the image.
            setShadowLayer(4f, 0f, 1f, Color.BLACK)
            setPadding(space, space, space, space)
        }
        card.addView(titleView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        // Each card opens its section through SectionLauncher with the content_guide tag.
        card.setOnClickListener { SectionLauncher.fromDrawerItem(section).launchSection(context, "content_guide") }
        container.addView(card)
        return card
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }
}
