/*
 * Maps the content guide's names onto the action list's types: typealiases for the rows and the
 * adapter, and GuideItemRow, which builds an ImageCardItem. GuideItemRow prefers image and
 * otherwise wraps imageUrl as an Image holding only its originalURL. The other helpers forward to
 * SectionLauncher, FeedItemAttribution and FlipboardManager. authorImageUrl takes the first
 * non-null of the medium, large, small and original URLs, so an image with only a small URL yields
 * that one. When authorImage is null or has none of them, it falls back to the service icon.
 */
package flipboard.gui.section

import android.content.Context
import flipboard.model.FeedSectionLink
import flipboard.model.Image
import flipboard.model.Metric
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * The rows of the section content guide are the rows of the action list ([ActionListAdapter]):
 * a header (with an optional action such as "Edit"), an action row, and a row per section or
 * person with its image.
 */
typealias GuideRow = ViewTypedItem

/** A header row: its title and an optional action at its end. */
typealias GuideHeaderRow = MenuActionItem

/** A row that does something (add sources, invite contributors), with its icon. */
typealias GuideActionRow = ActionItem

/** The content guide's list: the action list's adapter. */
typealias ContentGuideAdapter = ActionListAdapter

/**
 * A row per section or person: [title] and [description] beside its image ([image], else
 * [imageUrl]) and the badge of its [service]. [drawableResId] shows while the image loads;
 * [isRemoteImage] marks a person's avatar, which is clipped round. Tapping the row runs
 * [onClick]; a [trailingIcon] (tinted with the theme colour [trailingContentColor]) runs
 * [onTrailingClick].
 */
@Suppress("FunctionName")
fun GuideItemRow(
    title: String?,
    description: String?,
    service: String? = null,
    image: Image? = null,
    imageUrl: String? = null,
    drawableResId: Int,
    isRemoteImage: Boolean,
    onClick: () -> Unit,
    trailingIcon: Int = 0,
    trailingContentColor: Int = 0,
    onTrailingClick: (() -> Unit)? = null,
): GuideRow = ImageCardItem(
    title, description, service, image ?: imageUrl?.let { Image(originalURL = it) },
    placeholderResId = drawableResId,
    clipRound = isRemoteImage,
    openItem = onClick,
    actionIconResId = trailingIcon,
    actionIconTintColorResId = trailingContentColor,
    doAction = onTrailingClick,
)

/** Opens the feed of a content guide row through [SectionLauncher]. */
internal object FeedNavigator {
    // Each factory here forwards its arguments unchanged to the matching SectionLauncher factory.
    fun forRemoteId(remoteId: String, feedType: String?, title: String?, service: String?, imageUrl: String?): SectionLauncher =
        SectionLauncher.fromSectionDetails(remoteId, feedType, title, service, imageUrl)

    fun forSectionLink(sectionLink: FeedSectionLink): SectionLauncher = SectionLauncher.fromFeedLink(sectionLink)

    fun forSection(section: Section): SectionLauncher = SectionLauncher.fromSection(section)
}

/** Opens the launcher's section, tagged with [navFrom]. */
internal fun SectionLauncher.open(context: Context, navFrom: String) = launchSection(context, navFrom)

/** A follower metric as the header shows it ("1 follower", "1.2k followers"). */
internal fun formatMetric(context: Context, metric: Metric): String = FeedItemAttribution.getFollowerHeaderText(context, metric)

/**
 * The URL of a contributor's avatar: the best of [authorImage], or, when the contributor has no
 * avatar, the icon of the [service] the contributor comes from.
 */
internal fun authorImageUrl(authorImage: Image?, service: String?): String? =
    authorImage?.let { it.mediumURL ?: it.largeURL ?: it.smallURL ?: it.originalURL }
        ?: FlipboardManager.instance.getServiceIcon(service, null)

/** Replaces the guide's rows; [refresh] then shows them. */
internal fun ContentGuideAdapter.setItems(rows: List<GuideRow>) {
    // Only stores the rows. Nothing redraws until refresh calls notifyDataSetChanged, so call the
    // two in that order.
    items = rows
}

/** Rebinds every row, after [setItems]. */
internal fun ContentGuideAdapter.refresh() = notifyDataSetChanged()
