/*
 * Builds in code the item rows of a package feed: article, picture and section-link rows, a single
 * franchise tile and the recommended-topics card. Sizes come from the view type at creation,
 * chiefly image heights given as fractions of the screen height. Content, visibility and listeners
 * are set on every bind, since holders are reused. Taps go to the ActionHandler, or to
 * SectionLauncher for topics, with a string naming their source.
 */
package app.feed.packages

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads2.ActionHandler
import app.ads2.buildTopicHeader
import app.feed.data.SectionItem
import flipboard.gui.section.SectionLauncher
import app.feed.data.FeedItem2.ItemSize
import app.feed.text.UiUtils
import app.feed.packages.SectionFeedAdapter.Companion.ViewType
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.service.Section
import flipboard.util.ImageLoader

/** A full-width, wrap-content vertical row. */
private fun verticalRow(context: Context): LinearLayout = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}

/** A text line of a row, padded like the feed's rows. */
private fun rowText(context: Context, colorAttr: Int, maxLines: Int): TextView = TextView(context).apply {
    val padding = context.resources.getDimensionPixelSize(R.dimen.spacing_12)
    // Vertical padding is half the horizontal: if spacing_12 is 24 px, the sides get 24 px and the
    // top and bottom 12 px.
    setPadding(padding, padding / 2, padding, padding / 2)
    setTextColor(UiUtils.resolveThemeColor(context, colorAttr))
    this.maxLines = maxLines
}

/**
 * An article row ([PostItemRow]): its picture (tall for large and full-page rows, none for small
 * ones), number, title, excerpt and source. A tap opens the article; a long press opens its menu.
 */
class FeedItemView private constructor(
    private val viewType: ViewType,
    private val actionHandler: ActionHandler,
    parent: ViewGroup
) : PackageItemViewHolder(verticalRow(parent.context)) {
    private val imageView = FLMediaView(parent.context)
    private val titleView = rowText(parent.context, R.attr.textPrimary, 3)
    /**
     * Small rows allow two lines of excerpt and others four, though bind fills the excerpt only
     * for large and full-page rows.
     */
    private val excerptView = rowText(parent.context, R.attr.textSecondary, if (viewType == ViewType.ITEM_POST_SMALL) 2 else 4)
    private val sourceView = rowText(parent.context, R.attr.textTertiary, 1)

    init {
        val screenHeight = parent.context.resources.displayMetrics.heightPixels
        // Image height by view type on a 1920 px screen: full-page 1280, large 640, medium 384,
        // and small 0, so small rows never add the image view.
        val imageHeight = when (viewType) {
            ViewType.ITEM_POST_FULL_PAGE -> screenHeight * 2 / 3
            ViewType.ITEM_POST_LARGE -> screenHeight / 3
            ViewType.ITEM_POST_MEDIUM -> screenHeight / 5
            else -> 0
        }
        val row = itemView as LinearLayout
        if (imageHeight > 0) {
            row.addView(imageView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageHeight))
        }
        row.addView(titleView)
        row.addView(excerptView)
        row.addView(sourceView)
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val row = packageItem as PostItemRow
        val post = row.item
        // The largest picture by pixel area is loaded; among pictures of equal area, the first one
        // wins.
        val image = post.images.maxByOrNull { it.width * it.height }
        // A null parent means the image view was never added, as in small rows, so it stays
        // hidden.
        if (image != null && imageView.parent != null) {
            imageView.visibility = View.VISIBLE
            ImageLoader.with(itemView.context).load(image).into(imageView)
        } else {
            imageView.visibility = View.GONE
        }
        // Numbered lists prefix the title; for example, number 3 gives "3. Title".
        titleView.text = row.number?.let { "$it. ${post.title}" } ?: post.title
        UiUtils.setTextOrHide(excerptView, if (viewType == ViewType.ITEM_POST_FULL_PAGE || viewType == ViewType.ITEM_POST_LARGE) post.text else null)
        // The source line shows the author, or the source domain when there is no author.
        UiUtils.setTextOrHide(sourceView, post.authorName ?: post.sourceDomain)
        itemView.setOnClickListener { view -> actionHandler.onItemClicked(post, view, "layout") }
        itemView.setOnLongClickListener { view ->
            actionHandler.showItemMenu(post.payload, view)
            // Returning true consumes the long press, so no tap follows it.
            true
        }
    }

    companion object {
        fun create(section: Section, viewType: ViewType, parent: ViewGroup, actionHandler: ActionHandler): FeedItemView =
            FeedItemView(viewType, actionHandler, parent)
    }
}

/**
 * A picture row ([ImageItemRow]): the picture (a full page of it for a full-page row) and its
 * title. A tap opens the picture's item.
 */
class ImageViewHolder private constructor(
    viewType: ViewType,
    private val actionHandler: ActionHandler,
    parent: ViewGroup
) : PackageItemViewHolder(verticalRow(parent.context)) {
    private val imageView = FLMediaView(parent.context)
    private val titleView = rowText(parent.context, R.attr.textPrimary, 2)

    init {
        val screenHeight = parent.context.resources.displayMetrics.heightPixels
        // Full-page pictures take three quarters of the screen height and others a third: 1440 or
        // 640 px on a 1920 px screen.
        val imageHeight = if (viewType == ViewType.ITEM_IMAGE_FULL_PAGE) screenHeight * 3 / 4 else screenHeight / 3
        (itemView as LinearLayout).addView(imageView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageHeight))
        (itemView as LinearLayout).addView(titleView)
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val imageItem = (packageItem as ImageItemRow).item
        ImageLoader.with(itemView.context).load(imageItem.image).into(imageView)
        UiUtils.setTextOrHide(titleView, imageItem.title)
        itemView.setOnClickListener { view -> actionHandler.onItemClicked(imageItem, view, "layout") }
    }

    companion object {
        fun create(section: Section, viewType: ViewType, parent: ViewGroup, actionHandler: ActionHandler): ImageViewHolder =
            ImageViewHolder(viewType, actionHandler, parent)
    }
}

/**
 * A link to another section drawn as a button ([SectionLinkItemRow]): the section's title; a tap
 * opens the section.
 */
class FeedButtonComposable(
    private val section: Section,
    parent: ViewGroup,
    private val actionHandler: ActionHandler
) : PackageItemViewHolder(rowText(parent.context, R.attr.textPrimary, 1).apply {
    /**
     * Full width with centered text on the overlay background, so the link reads as a button.
     */
    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    gravity = android.view.Gravity.CENTER
    setBackgroundResource(R.drawable.semi_transparent_square_overlay)
}) {
    override fun bind(packageItem: PackageItem, section: Section) {
        val link = (packageItem as SectionLinkItemRow).item
        (itemView as TextView).text = link.title
        itemView.setOnClickListener { actionHandler.openSectionLink(link.sectionLink, "layout") }
    }
}

/**
 * A group of an edition with a single section link ([SingleItemPackage]), shown as one franchise
 * tile.
 */
class FranchiseSingleViewHolder(private val parent: ViewGroup, private val actionHandler: ActionHandler) :
    PackageItemViewHolder(FrameLayout(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }) {
    /** The tile, made for the section of the first bind. */
    private var tile: CarouselItemViewHolder? = null

    override fun bind(packageItem: PackageItem, section: Section) {
        val single = packageItem as SingleItemPackage
        // The tile is made on the first bind, with that bind's section, and then reused; later
        // binds only rebind the wrapped item.
        val holder = tile ?: CarouselItemViewHolder.create(section, parent).also {
            tile = it
            (itemView as FrameLayout).addView(it.itemView)
        }
        holder.bindWrappedItem(single.item, actionHandler, false, "layout")
    }
}

/**
 * The card of recommended topics: its framing header over the topics of the group it shows (an
 * [ItemListPackage] of topic links), each a line that opens the topic. The card is at most
 * [maxHeight] tall, so that it fits on the page.
 */
class RecommendedTopicsViewHolder(context: Context, parent: ViewGroup, private val maxHeight: Int) :
    PackageItemViewHolder(verticalRow(parent.context)) {
    private val headerView = rowText(context, R.attr.textPrimary, 2).apply { setText(R.string.topic_rec_card_value_prop_header) }
    private val topicsView = verticalRow(context)

    init {
        (itemView as LinearLayout).addView(headerView)
        (itemView as LinearLayout).addView(topicsView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // The card is emptied first, so a recycled card shows no topics from an earlier bind; a
        // row that is not an ItemListPackage, or that holds no section items, leaves only the
        // header.
        topicsView.removeAllViews()
        val context = itemView.context
        // Each topic line is budgeted at three 16-spacings, and one such line is kept for the
        // header. For example, with spacing_16 at 48 px a line is 144 px, and a maxHeight of 1000
        // leaves (1000 - 144) / 144 = 5 topics; a card too short for any topic still shows one.
        val lineHeight = context.resources.getDimensionPixelSize(R.dimen.spacing_16) * 3
        // Only as many topics as fit below the header are shown.
        val maxTopics = ((maxHeight - lineHeight) / lineHeight).coerceAtLeast(1)
        (packageItem as? ItemListPackage)?.getItems().orEmpty()
            .filterIsInstance<SectionItem<*>>()
            .take(maxTopics)
            .forEach { topic ->
                topicsView.addView(rowText(context, R.attr.textSecondary, 1).apply {
                    text = buildTopicHeader(topic.title)
                    // Topics open through SectionLauncher directly, not through an ActionHandler.
                    setOnClickListener { view ->
                        SectionLauncher.fromLink(topic.sectionLink).launchSection(view.context, "recommended_topics")
                    }
                })
            }
    }
}
