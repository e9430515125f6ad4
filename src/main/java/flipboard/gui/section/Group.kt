/*
 * Builds one page of a section feed and rates how well its content fits. A Group pairs a page
 * template with the feed items placed in its areas, plus a page type, an optional pagebox and an
 * optional pending ad. The scoring constructor fills the template's areas greedily, one area at a
 * time. For each area it asks scoreItem how well every remaining candidate fits that area's size,
 * and it adds each winner's score into score, which is higher for better fits. scoreItem works in
 * dp and branches on item type, drawing on text-area estimates from measureText, aspect and
 * upscaling checks from scoreImage, and min/max bounds from scoreSizeConstraints, which
 * SizeConstraints clamps to the page. A Group is written to a Parcel as a Bundle holding only
 * names, ids and the score, and the Parcel constructor rebuilds the template, section and items by
 * looking them up again.
 */
package flipboard.gui.section

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import app.ads2.CrashReporter
import app.ads2.FeedItemUtils
import flipboard.core.R
import flipboard.gui.section.item.PostItemView
import flipboard.json.Json
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.model.VendorVerification
import flipboard.service.AdManager
import flipboard.service.ConfigManager
import flipboard.service.FeedItemUtil
import flipboard.service.FlipboardManager
import flipboard.service.Section
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import ads.view.VastUtils

/**
 * Only the constructor that takes a list of available items evaluates candidates. The others set
 * template, items and pageType directly; their score starts at 0 and is at most raised by 10 per
 * item.
 */
@Keep
class Group : Parcelable {
    @Transient
    val section: Section?
    val template: SectionPageTemplate
    val items: List<FeedItem>
    /**
     * In the scoring constructor this is the sum of each area's winning score, each clamped at
     * −100000. It is overwritten with −100000 when an area finds no candidate, and it is restored
     * from the Bundle on unparceling.
     */
    var score: Int = 0
    val pagebox: SidebarGroup?
    var isPageboxUsed: Boolean = false
        private set
    val pageType: PageType
    /**
     * Only the ad constructor sets this. It is never written to the Parcel, so a restored group
     * always has a null ad.
     */
    val ad: AdManager.PendingAd?

    private var openMeasurementVerification: List<VendorVerification>? = null
    var firstItemDisplayNumber: Int = 0
    var hideHeader: Boolean = false

    var franchiseMeta: FranchiseGroupItem? = null

    @JvmField
    @Transient
    var isBrandSafetyOk: Boolean = false

    /**
     * True when the area or the item asks for a full page and the item can show a full-bleed image
     * at the area's fractional width and height. The scoring loop passes this to
     * PostItemView.chooseLayout.
     */
    private fun shouldFullBleedForPhone(item: FeedItem, area: SectionPageTemplate.Area): Boolean {
        return (area.fullBleedPortrait || item.wantsFullPage) && item.canShowFullBleedImage(area.width, area.height)
    }

    /**
     * Wraps a single item with its pending ad as an AD page. There is no pagebox, and score stays
     * 0.
     */
    constructor(section: Section, template: SectionPageTemplate, item: FeedItem, ad: AdManager.PendingAd) {
        this.section = section
        this.template = template
        this.ad = ad
        this.items = listOf(item)
        this.pagebox = null
        this.pageType = PageType.AD
    }

    /**
     * Builds an empty page of the given type on the backup template, with no section, items or ad.
     * The Bundle written for it has no sectionId.
     */
    constructor(type: PageType) {
        this.pageType = type
        this.template = SectionPageTemplates.backupTemplate
        this.section = null
        this.pagebox = null
        this.items = emptyList()
        this.ad = null
    }

    /**
     * Builds a page holding only the pagebox. A synthetic FeedItem of type "pagebox" carries the
     * group id and sidebar type so that views can treat it like any other item.
     */
    constructor(section: Section, pagebox: SidebarGroup) {
        this.template = SectionPageTemplates.backupTemplate
        this.section = section
        this.pagebox = pagebox
        this.isPageboxUsed = true
        this.pageType = PageType.REGULAR
        val item = FeedItem()
        item.type = "pagebox"
        item.id = pagebox.groupId
        item.groupId = pagebox.groupId
        item.sidebarType = pagebox.pageboxHints.type
        this.items = arrayListOf(item)
        this.ad = null
    }

    /**
     * Unlike the other item constructors, section may be null here. Score rises by 10 for each
     * entry in item.items, so an item with 4 entries starts at 40.
     */
    constructor(section: Section?, template: SectionPageTemplate, item: FeedItem, pageType: PageType) {
        this.template = template
        this.items = listOf(item)
        val referredByItems = item.items
        if (referredByItems != null) {
            score += 10 * referredByItems.size
        }
        this.section = section
        this.pagebox = null
        this.pageType = pageType
        this.franchiseMeta = null
        this.ad = null
    }

    /**
     * Keeps the given items in order without scoring them. Score is 10 per item, so 3 items give
     * 30.
     */
    constructor(section: Section, template: SectionPageTemplate, items: List<FeedItem>, pageType: PageType) {
        this.template = template
        this.items = items
        score += 10 * items.size
        this.section = section
        this.pagebox = null
        this.pageType = pageType
        this.franchiseMeta = null
        this.ad = null
    }

    /**
     * Picks one item (or the pagebox) for each area of the template in the given orientation.
     * pageWidth and pageHeight are in pixels, and scoreItem converts them to dp. With
     * preserveItemOrderStrictly, area k may only take availableItems[k].
     */
    constructor(
        section: Section,
        template: SectionPageTemplate,
        availableItems: List<FeedItem>,
        pagebox: SidebarGroup?,
        portrait: Boolean,
        pageWidth: Int,
        pageHeight: Int,
        preserveItemOrderStrictly: Boolean
    ) {
        this.template = template
        this.section = section
        this.ad = null
        // The pagebox is kept when it has no hints or when its hint type is one of
        // FeedItemUtil.PAGEBOX_TYPES. Any other hinted pagebox is dropped, and the group then
        // never offers it to an area.
        this.pagebox = if (pagebox == null || pagebox.pageboxHints == null
            || FeedItemUtil.PAGEBOX_TYPES.contains(pagebox.pageboxHints.type)) {
            pagebox
        } else {
            null
        }
        this.pageType = PageType.REGULAR
        this.franchiseMeta = null

        // items refers to this same list, so every add below is visible through items. If
        // construction returns early, items holds whatever areas were filled up to that point.
        val itemList = ArrayList<FeedItem>(20)
        this.items = itemList
        // Keys are id + "|" + sourceURL. Every placed item and every item in the tweet list is
        // added, so the same story can't fill two areas.
        val excludeIds = HashSet<String>(itemList.size)

        // A copy of the template's areas for the requested orientation. The index into it is also
        // the item index compared against under numbered sections and strict ordering.
        val areas = ArrayList(template.getAreas(portrait))
        var desiredItemCount = areas.size

        var currentArea = 0
        // A tweet-list template puts a single "list" item made of status items into area 0, but
        // only when enough status items are found.
        if (template.tweetList) {
            val metrics = FlipboardManager.instance.resources.displayMetrics
            // scaledDensity is density times the user's font scale, so this is 6 divided by the
            // font scale, truncated. A scale of 1.0 gives 6, and 1.3 gives 4.6, which truncates to
            // 4.
            val desired = (6f * metrics.density / metrics.scaledDensity).toInt()
            val tweets = ArrayList<FeedItem>(desired)
            val limit = availableItems.size
            var k = 0
            // Scans at most 3 × desired leading items (18 when desired is 6) and stops early once
            // enough status items are collected.
            while (tweets.size < desired && k < desired * 3 && k < limit) {
                val ai = availableItems[k]
                if (ai.isStatus) {
                    tweets.add(ai)
                }
                k++
            }
            // With fewer than desired status items the tweet list is abandoned. No ids are
            // excluded, and area 0 is scored like the rest.
            if (tweets.size >= desired) {
                for (tweet in tweets) {
                    val tid = tweet.id
                    if (tid != null) {
                        excludeIds.add(tid + "|" + tweet.sourceURL)
                    }
                }
                // Each tweet adds 1000, so 6 tweets add 6000 before any area is scored.
                score += 1000 * tweets.size
                // The candidate window widens by the tweets taken. For example, 3 areas and 6
                // tweets give 3 − 1 + 6 = 8 items, and the tweets among them are skipped through
                // excludeIds.
                desiredItemCount = areas.size - 1 + tweets.size
                itemList.add(FeedItem().also {
                    it.type = "list"
                    it.referredByItems = tweets
                })
                // Area 0 is now taken by the list item, so the area loop starts at area 1.
                currentArea = 1
            }
        }

        // Only the first desiredItemCount items can be placed. With 3 areas and 10 available
        // items, only items 0 to 2 are candidates.
        val actualAvailableItems = availableItems.subList(0, min(desiredItemCount, availableItems.size))

        // Areas are filled in template order. An item placed earlier is excluded from later areas,
        // so early areas effectively get first choice.
        while (currentArea < areas.size) {
            val area = areas[currentArea]
            var bestFlippableItem: FeedItem? = null
            var bestScore = Int.MIN_VALUE

            // With strict order the range is [k, min(k+1, size)), which is exactly item k or
            // nothing. With fewer items than areas, the later areas see no candidates.
            val firstIndex = if (preserveItemOrderStrictly) currentArea else 0
            val lastIndex = if (preserveItemOrderStrictly) {
                min(currentArea + 1, actualAvailableItems.size)
            } else {
                actualAvailableItems.size
            }
            // offset counts the candidates looked at for this area, starting from 0
            for ((offset, i) in (firstIndex until lastIndex).withIndex()) {
                val ai = actualAvailableItems[i]
                // Albums and groups are never placed in an area here.
                if (ai.isAlbum || ai.isGroup) continue

                val itemId = ai.id + "|" + ai.sourceURL
                if (excludeIds.contains(itemId)) continue

                var itemScore = 0
                // A pinned notification is pushed far down on single-area templates, so any other
                // candidate beats it there.
                if (areas.size == 1 && ai.pinnedNotification) {
                    itemScore -= 50000
                }
                // For numbered sections and the "nytimes" service, an item scores −10000 unless
                // its index equals the area index, which keeps items in their list positions.
                if (section.options.numbered || "nytimes" == section.serviceName) {
                    if (currentArea != i) {
                        itemScore -= 10000
                    }
                }
                // Numbered sections skip the fit scoring, so only the positional penalty and the
                // phone rules below rank candidates.
                if (!section.options.numbered) {
                    itemScore += scoreItem(pageWidth, pageHeight, area, section, ai, portrait, null)
                }

                // On phones with multi-area templates, image-heavy items are steered toward the
                // first area.
                if (areas.size > 1 && FlipboardManager.instance.isPhone) {
                    val isVisualItem = if (ai.isImage || ai.isVideo || ai.isAudio) {
                        true
                    } else if (ai.isPost) {
                        // Posts count as visual when the layout PostItemView would choose for this
                        // area's pixel size is FULL_BLEED or IMAGE_TOP.
                        val itemLayout = PostItemView.chooseLayout(
                            (pageWidth * area.width).toInt(),
                            (pageHeight * area.height).toInt(),
                            (pageHeight * area.height).toInt(),
                            ai,
                            shouldFullBleedForPhone(ai, area),
                            area.getY(portrait) == 0f && area.getWidth(portrait) == 1f && areas.size >= 3,
                            false
                        )
                        itemLayout == PostItemView.ItemLayout.FULL_BLEED || itemLayout == PostItemView.ItemLayout.IMAGE_TOP
                    } else {
                        false
                    }

                    if (isVisualItem) {
                        if (areas.size >= 4) {
                            itemScore -= 500
                        } else if (currentArea == 1 && area.height < 0.33f || currentArea > 1) {
                            itemScore -= 10000
                        }
                        if (areas.size < 4 && currentArea == 0) {
                            itemScore += 100
                        }
                    }
                }

                // The first candidate is always taken, however low its score. After that only a
                // strictly higher score replaces it, so on a tie the earlier item wins.
                if (bestFlippableItem == null || bestScore < itemScore) {
                    bestFlippableItem = ai
                    bestScore = itemScore
                }
            }
            var chosenBestScore = bestScore
            // The pagebox competes with the best item in each area until it is placed.
            if (this.pagebox != null && !this.isPageboxUsed) {
                // Areas touching the left edge start at −10000 and others at +20000, with +20000
                // more when the area reaches past 95% of the width. An area at x 0.5 with width
                // 0.5 scores 40000 before the size checks.
                var pageboxScore = if (area.x == 0f) -10000 else 20000
                if ((area.x + area.width) > 0.95) {
                    pageboxScore += 20000
                }

                // Converts the area's fraction of the page in pixels to dp for the size rules
                // below.
                val widthDp = (area.width * pageWidth / FlipboardManager.instance.resources.displayMetrics.density).toInt()
                val heightDp = (area.height * pageHeight / FlipboardManager.instance.resources.displayMetrics.density).toInt()
                // A "pageboxList" wants 300–500 dp of width and 500–900 dp of height. Each bound
                // it misses costs between 10000 and 60000.
                if ("pageboxList" == this.pagebox.pageboxHints.type) {
                    if (widthDp < 300) pageboxScore -= 30000
                    if (widthDp > 500) pageboxScore -= 30000
                    if (heightDp < 500) pageboxScore -= 60000
                    if (heightDp > 900) pageboxScore -= 10000
                } else {
                    // Other pageboxes are judged by area alone. For example, 400 × 600 dp is
                    // 240000, which lies inside 150000–450000 and so costs nothing.
                    val groupArea = widthDp * heightDp
                    if (groupArea < 150000 || groupArea > 450000) {
                        pageboxScore -= 50000
                    }
                }
                // When no item qualified, bestScore is still Int.MIN_VALUE, so any pagebox score
                // wins and fills the area. An item beaten here stays available for later areas.
                if (pageboxScore > bestScore) {
                    bestFlippableItem = FeedItem().also {
                        it.type = "pagebox"
                        it.id = this.pagebox.groupId
                        it.groupId = this.pagebox.groupId
                        it.sidebarType = this.pagebox.pageboxHints.type
                    }
                    this.isPageboxUsed = true
                    chosenBestScore = pageboxScore
                }
            }

            // No item and no pagebox for this area: the group gets −100000 and stops with the
            // areas filled so far.
            if (bestFlippableItem == null) {
                score = -100000
                return
            }
            val bestItem = bestFlippableItem

            // Each area adds at most −100000 of penalty, so a −1000000 from scoreItem counts only
            // as −100000.
            score += Math.max(-100000, chosenBestScore)
            itemList.add(bestItem)

            // A pagebox item has a groupId as its id, so excluding it does not block any feed
            // item.
            val bestItemId = bestItem.id
            if (bestItemId != null) {
                excludeIds.add(bestItemId + "|" + bestItem.sourceURL)
            }
            currentArea++
        }
    }

    companion object {
        /**
         * When true, addReason appends each scoring step to the passed StringBuilder, which must
         * then be non-null.
         */
        private const val DEBUG_SCORING = false
        /**
         * Used as characters per line ≈ width × 1.8 / text size. It assumes a character's height
         * is about 1.8 times its width.
         */
        const val HEURISTIC_FACTOR_CHARACTER_HEIGHT_TO_WIDTH_RATIO = 1.8
        private const val MINIMUM_PROMINENCE_TO_CONSIDER_CAPTION = 0.5f
        private const val MINIMUM_PROMINENCE_TO_CONSIDER_IMAGE = 0.25f

        /**
         * Rebuilds a Group through the Parcel constructor, which needs the template and section to
         * be found again.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Group> = object : Parcelable.Creator<Group> {
            override fun createFromParcel(p: Parcel): Group {
                return Group(p)
            }

            override fun newArray(size: Int): Array<Group?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Does nothing unless DEBUG_SCORING is on. When it is on, it writes the score
         * right-aligned in 10 characters, then the reason, then a newline.
         */
        fun addReason(buf: StringBuilder?, score: Int, reason: String) {
            if (DEBUG_SCORING) {
                buf!!.append(" $score".padStart(10) + " " + reason + "\n")
            }
        }

        /**
         * Rates how well item fits area on a page of pageWidth × pageHeight pixels, where higher
         * is better. Each item-type branch returns from inside itself, so only one type rule
         * applies. reason collects the steps only in debug mode.
         */
        fun scoreItem(
            pageWidth: Int,
            pageHeight: Int,
            area: SectionPageTemplate.Area,
            section: Section,
            item: FeedItem,
            portrait: Boolean,
            reason: StringBuilder?
        ): Int {
            // This local prominence may be overridden by the section's density hint. The image
            // checks in the post branch use this value.
            var prominence = item.prominence
            var prominenceFactor = 1f

            val densityHint = section.densityHint

            // native ads, videos, sections and audio keep a neutral prominence factor
            if (!item.isNativeAd && !item.isVideo && !item.isSection && !item.isAudio) {
                // A section density hint replaces the item's own prominence: "highDensity" with
                // 0.3 and "lowDensity" with 0.6. Any other hint leaves it as it is.
                if (densityHint != null) {
                    when (densityHint) {
                        "highDensity" -> {
                            prominence = 0.3f
                        }
                        "lowDensity" -> {
                            prominence = 0.6f
                        }
                    }
                }
                // The two pieces meet at 1.0 when prominence is 0.5. Prominence 0.6 gives 0.9, 0.3
                // gives 1.4, 1 gives 0.5, and 0 gives 2.
                if (prominence > 0.5f) {
                    prominenceFactor = 1.5f - prominence
                } else {
                    prominenceFactor = 2f - prominence * 2f
                }
            }

            val boxWidth = area.getWidth(portrait)
            val boxHeight = area.getHeight(portrait)
            val density = FlipboardManager.instance.resources.displayMetrics.density

            // the prominence factor scales the area's size
            val factor = prominenceFactor
            // The area's pixel size is scaled by the factor. For example, half of a 1080 px page
            // is 540 px, and with a factor of 1.4 it becomes 756 px, so low-prominence items are
            // measured as if they had more room.
            val width = ((boxWidth * pageWidth).toInt() * factor).toInt()
            var height = (factor * (boxHeight * pageHeight).toInt()).toInt()

            // Page and area sizes in dp. These feed the size constraints and the text estimates.
            val pageWidthDp = (pageWidth / density).toInt()
            val pageHeightDp = (pageHeight / density).toInt()
            val widthDp = (width / density).toInt()
            val heightDp = (height / density).toInt()

            // An area that rounds to zero dp in either direction can't hold anything, so the
            // method returns at once.
            if (widthDp <= 0 || heightDp <= 0) {
                addReason(reason, -50000, "noRoom")
                return -50000
            }

            // Computed from the factor-scaled pixel size. Only the status branch uses it.
            val aspectRatio = width / height.toFloat()

            val tooSmallScoreHack = 275
            var score = 0
            // Pages shorter than 275 dp lose 1000 plus 10 per missing dp. A page 250 dp tall loses
            // 1250.
            if (pageHeightDp < tooSmallScoreHack) {
                val tooSmallScore = -1000 - (tooSmallScoreHack - pageHeightDp) * 10
                score += tooSmallScore
                addReason(reason, tooSmallScore, "too narrow")
            }

            // Uses the area's full-bleed flag for the current orientation only.
            val fullBleed =
                portrait && area.fullBleedPortrait || !portrait && area.fullBleedLandscape
            val resources = FlipboardManager.instance.resources
            val dm = resources.displayMetrics
            // Round-up items get a 320 × 480 dp minimum check. No return follows, so this score
            // carries into whichever type branch comes next.
            if (item.isRoundUp()) {
                val minWidthDp = 320
                val minSize = SizeConstraints(pageWidthDp, pageHeightDp)
                minSize.minWidth = minWidthDp
                minSize.minHeight = 480

                score += scoreSizeConstraints(widthDp, heightDp, minSize, reason, item.type)
            }

            val captionItem = item.captionItem
            val captionText = captionItem?.text
            // Uses the item's own prominence, not the density-hint override, so a "highDensity"
            // section does not hide captions here.
            val hasCaption =
                captionText != null && !captionText.isBlank() && item.prominence >= MINIMUM_PROMINENCE_TO_CONSIDER_CAPTION

            // The status rules below look at the unwrapped item, but measurements and size checks
            // still come from item.
            val flippedItem = with(FeedItemUtils) { item.unwrapActivityItem() }
            // With the config flag on, first-party status items must fill the full area height,
            // and on phones the full width too. Otherwise they lose 1000000, which the caller
            // clamps to −100000.
            if (ConfigManager.getConfigData().enableVenetiaNotes && !flippedItem.isFromThirdPartyService && flippedItem.isStatus) {
                if (boxHeight < 1f) {
                    return score - 1000 * 1000
                }
                if (FlipboardManager.instance.isPhone && boxWidth < 1f) {
                    return score - 1000 * 1000
                }

                // Wants 360–450 dp by 400–600 dp. The setters clamp each bound to the page, so on
                // a 380 dp wide page maxWidth becomes 380.
                val minWidthDp = 360
                val minSize = SizeConstraints(pageWidthDp, pageHeightDp)
                minSize.minWidth = minWidthDp
                minSize.minHeight = 400
                minSize.maxWidth = 450
                minSize.maxHeight = 600

                return score + scoreSizeConstraints(widthDp, heightDp, minSize, reason, item.type)
            } else if (item.isStatus) {
                if (aspectRatio > 1.2f) {
                    score += 200
                    addReason(reason, 200, "wide")
                }
                if (aspectRatio < 0.8f) {
                    score -= 200
                    addReason(reason, -200, "tall")
                }

                // Text is taken from the original, which may differ from item. If the plain text
                // is empty, the first URL stands in for it.
                val original = item.findOriginal()

                var statusContent: CharSequence? = original.plainText
                if (statusContent.isNullOrEmpty()) {
                    statusContent = original.urls?.firstOrNull()
                }
                if (statusContent != null) {
                    // Despite their names, minimumTextSize and maximumTextSize hold the estimated
                    // areas of the text at the two sizes, not font sizes.
                    val statusTextRange = measureText(
                        statusContent,
                        widthDp,
                        R.dimen.section_status_text_large,
                        R.dimen.text_size_medium
                    )
                    val statusText = statusTextRange.minimumTextSize
                    val statusTextMax = statusTextRange.maximumTextSize

                    // Space reserved in dp: 65 above the text when there is retweet attribution,
                    // otherwise 50, and 150 below with double-chin attribution, otherwise 60.
                    val attributionHeight = if (original.hasRetweetAttribution()) {
                        65
                    } else {
                        50
                    }
                    val leftoverHeightDp = heightDp - attributionHeight
                    val bottomSpace = if (item.hasDoubleChinAttribution()) 150 else 60
                    val maxHeight = leftoverHeightDp - bottomSpace

                    var captionMin = 0
                    var captionMax = 0
                    if (hasCaption && captionText != null) {
                        val captionRange = measureText(
                            captionText,
                            widthDp,
                            R.dimen.section_status_text_small,
                            R.dimen.text_size_medium
                        )
                        captionMin = captionRange.minimumTextSize
                        captionMax = captionRange.maximumTextSize
                    }

                    val spaceItemHeightDp =
                        (resources.getDimensionPixelSize(R.dimen.item_space) / density * 2).toInt()

                    // Text space in dp², with the height floored at 1 so a crowded area still
                    // gives a positive value.
                    val spaceAreaForText = widthDp * max(
                        maxHeight - spaceItemHeightDp,
                        1
                    )
                    // This is integer division: how many times the largest text fits the space. At
                    // 4 and above, the penalty is −10 × min(diff, 100)^1.1, so 4 gives −45 and 100
                    // or more gives −1584.
                    val sizeDiff = spaceAreaForText / (statusTextMax + captionMax)
                    if (sizeDiff >= 4) {
                        val clampedSizeDiff = min(sizeDiff.toFloat(), 100f)
                        val sizeScore = (-10 * clampedSizeDiff.toDouble().pow(1.1)).toInt()
                        score += sizeScore

                        addReason(reason, sizeScore, "tooBig")
                    }

                    // The smallest estimated text area over the space. Above 0.8 the text barely
                    // fits, and the penalty is −1500 × ratio, so 0.9 gives −1350.
                    val textSize = statusText.toFloat() + captionMin
                    val sizeRatio = textSize / spaceAreaForText
                    if (sizeRatio > 0.8) {
                        val sizeScore = (-1500 * sizeRatio).toInt()
                        score += sizeScore

                        addReason(reason, sizeScore, "tooSmall")
                    }
                } else {
                    // A status with neither text nor URL loses 10000.
                    score -= 10000
                    addReason(reason, -10000, "noContent")
                }
                return score
            }

            // title and source-provided plain text; either may be null
            val strippedTitle = item.strippedTitle
            val excerpt = item.primaryItem.plainText

            // In this branch height is in pixels. It shrinks by the estimated title and excerpt
            // text before scoreImage compares aspect ratios.
            if (item.isImage) {
                height -= if (item.hasDoubleChinAttribution()) {
                    (90 * density).toInt()
                } else {
                    0
                }

                if (strippedTitle != null) {
                    val statusBylineText =
                        resources.getDimensionPixelSize(if (FlipboardManager.instance.isTabletMode) R.dimen.section_item_text_normal else R.dimen.section_status_text_small)

                    // Characters per line are width × 1.8 / text px. For example, 600 px at 30 px
                    // gives 36 characters, so an 80-character title takes 3 lines and 90 px.
                    val titleLines = ceil((strippedTitle.length.toFloat() / (width * HEURISTIC_FACTOR_CHARACTER_HEIGHT_TO_WIDTH_RATIO / statusBylineText).toInt()).toDouble()).toInt()
                    height -= titleLines * statusBylineText
                }

                if (excerpt != null) {
                    val excerptTextSize =
                        resources.getDimensionPixelSize(R.dimen.attribution_status_body)

                    val excerptLines = ceil((excerpt.length.toFloat() / (width * HEURISTIC_FACTOR_CHARACTER_HEIGHT_TO_WIDTH_RATIO / excerptTextSize).toInt()).toDouble()).toInt()
                    height -= excerptLines * excerptTextSize
                }

                // A full-bleed image earns 250 and gets 54 dp of height back, which makes the
                // space taller for the aspect check.
                if (fullBleed && item.canShowFullBleedImage(boxWidth, boxHeight)) {
                    score += 250
                    addReason(reason, 250, "full")
                    height += (54 * density).toInt()
                }

                // The image's aspect and upscaling score is added to any page-size and round-up
                // adjustments.
                return score + scoreImage(item, width, height, reason)
            } else if (item.isPost) {
                var image: Image? = item.availableImage
                var postScore = score

                postScore += 150
                addReason(reason, 150, "post-base")
                if (fullBleed && item.canShowFullBleedImage(boxWidth, boxHeight)) {
                    addReason(reason, 100, "full")
                    postScore += 100
                }

                // Title areas at the large and the small title size, each found as lines × widthDp
                // × size × font scale. They are used as the upper and lower text estimates.
                var titleLargeBox = 0
                var titleSmallBox = 0
                if (strippedTitle != null) {
                    val titleLarge =
                        (resources.getDimensionPixelSize(R.dimen.section_post_title_large) / density).toInt()
                    val titleSmall =
                        (resources.getDimensionPixelSize(if (FlipboardManager.instance.isTabletMode) R.dimen.section_post_title_small_tablet else R.dimen.section_post_title_tiny) / density).toInt()

                    val lineWidth = widthDp * HEURISTIC_FACTOR_CHARACTER_HEIGHT_TO_WIDTH_RATIO

                    val titleLargeLines = ceil((strippedTitle.length.toFloat() / (lineWidth / titleLarge).toInt()).toDouble()).toInt()
                    titleLargeBox = (titleLargeLines * widthDp.toFloat() * titleLarge * dm.scaledDensity / density).toInt()
                    val titleSmallLines = ceil((strippedTitle.length.toFloat() / (lineWidth / titleSmall).toInt()).toDouble()).toInt()
                    titleSmallBox = (widthDp.toFloat() * titleSmallLines * titleSmall * dm.scaledDensity / density).toInt()
                }

                // The stripped excerpt is used when there is one, and the primary item's plain
                // text otherwise.
                var excerptLargeBox = 0
                var excerptBox = 0
                val excerptText = item.strippedExcerptText ?: excerpt
                if (excerptText != null) {
                    val excerptLarge =
                        (resources.getDimensionPixelSize(R.dimen.section_item_text_excerpt_large) / density).toInt()
                    val maxWidth = widthDp * HEURISTIC_FACTOR_CHARACTER_HEIGHT_TO_WIDTH_RATIO
                    val lines = ceil(
                        (excerptText.length.toFloat() / (maxWidth / excerptLarge).toInt()).toDouble()
                    ).toInt()
                    excerptLargeBox = (lines * widthDp.toFloat() * excerptLarge * dm.scaledDensity / density).toInt()

                    val excerptSize = (resources.getDimensionPixelSize(R.dimen.section_item_text_excerpt) / density).toInt()

                    // The minimum excerpt box allows 5 lines on tablets or when the post has no
                    // image, and 2 otherwise. The count is min(maxLines, characters per line), so
                    // it does not depend on the excerpt's length.
                    val maxLines = if ((FlipboardManager.instance.isTabletMode || image == null)) {
                        5
                    } else {
                        2
                    }
                    val numLines = min(maxLines, (maxWidth / excerptSize).toInt()).toFloat()
                    excerptBox = (numLines * excerptSize * widthDp * dm.scaledDensity / density).toInt()
                }

                // The maximum estimate, at large title and excerpt sizes, with the image added
                // below.
                var textHeightPx = titleLargeBox + excerptLargeBox
                // The image counts only with valid dimensions and an effective prominence above
                // 0.25.
                image = image?.takeIf { it.hasValidDimensions() && prominence > MINIMUM_PROMINENCE_TO_CONSIDER_IMAGE }
                if (image != null) {
                    val imageWidth = min(width, 2 * image.original_width)
                    // imageWidth / original_width is integer division. For an 800 px slot and a
                    // 600 × 400 image, that gives 1 × 400 px, then 800 × 400 / density² = 80000 at
                    // density 2, which the floor raises to 240000.
                    textHeightPx += max(240000, (imageWidth.toDouble() * (imageWidth / image.original_width * image.original_height) / density / density).toInt())
                }
                // The item carries extra info when it wraps a different primary item and its
                // prominence is at least 0.5.
                val hasExtraInfo = prominence >= MINIMUM_PROMINENCE_TO_CONSIDER_CAPTION && item.primaryItem !== item
                val hasAttribution = item.hasDoubleChinAttribution() || hasExtraInfo
                var captionMin = 0
                var captionMax = 0
                // On phones with attribution, the height loses 100 dp, or 180 with double-chin
                // attribution, and 140 more when a service item has a non-blank excerpt. Only this
                // path measures the caption.
                val availableHeight = if (FlipboardManager.instance.isPhone && hasAttribution) {
                    var phoneHeight = heightDp - 100
                    if (item.hasDoubleChinAttribution()) {
                        phoneHeight = heightDp - 180
                    }

                    if (item.hasServiceItem() && excerpt != null && !excerpt.isBlank()) {
                        phoneHeight -= 140
                    }
                    if (hasCaption && captionText != null) {
                        val caption =
                            measureText(
                                captionText,
                                widthDp,
                                R.dimen.section_status_text_small,
                                R.dimen.text_size_medium
                            )

                        captionMin = caption.minimumTextSize
                        captionMax = caption.maximumTextSize
                    }
                    phoneHeight
                } else {
                    heightDp
                }

                // Text space in dp². sizeRatio is how many times the maximum content fits in it.
                val availableTextSpaceRectangle = (widthDp * availableHeight).toFloat()
                val sizeRatio = availableTextSpaceRectangle / (textHeightPx.toFloat() + captionMax)

                val tooLargeDp = 1000
                // Any width over 1000 dp costs 100 per extra dp. At 1200 dp that is −20000, and
                // tall areas get the same rule below.
                if (widthDp - tooLargeDp > 0) {
                    val deduction = (widthDp - tooLargeDp) * -100
                    postScore += deduction

                    addReason(reason, deduction, "tooWide(${widthDp - tooLargeDp})")
                }

                if (heightDp - tooLargeDp > 0) {
                    val deduction = (heightDp - tooLargeDp) * -100
                    postScore += deduction

                    addReason(reason, deduction, "tooTall(${heightDp - tooLargeDp})")
                }

                // Once the phone reservations use up the height, the post is heavily penalized.
                if (availableHeight <= 0) {
                    addReason(reason, -100 * 1000, "noHeight")
                    return postScore - 100 * 1000
                }
                // If even the maximum content fills less than the space, the post is too small for
                // the area: −500 × min(ratio − 1, 18). A ratio of 3 gives −1000, and the deepest
                // penalty is −9000.
                if (sizeRatio >= 1) {
                    val clamped = min(sizeRatio - 1, 18f)
                    val deduction = (-500 * clamped).toInt()
                    addReason(reason, deduction, "tooBig($sizeRatio)")
                    return postScore + deduction
                }

                val heightMinPx = (titleSmallBox + excerptBox).toFloat()
                // When the post has an image URL and enough prominence, a fixed image allowance is
                // added to the minimum text area: 87500 on tablets and 55000 otherwise.
                val minTextArea = if (item.imageUrl != null && prominence > MINIMUM_PROMINENCE_TO_CONSIDER_IMAGE) {
                    heightMinPx + (if (FlipboardManager.instance.isTabletMode) 87500f else 55000f)
                } else {
                    heightMinPx
                }
                val smallRatio = (minTextArea + captionMin) / availableTextSpaceRectangle

                // Penalizes when the minimum content takes half the space or more: −100 / max(1.5
                // − 1.2r, 0.01). A ratio of 0.5 gives −111, 1 gives −333, and about 1.25 or more
                // gives −10000.
                if (smallRatio >= 0.5) {
                    val clamped = max(1.5 - smallRatio * 1.2, 0.01)
                    val deduction = (-100 / clamped).toInt()
                    postScore += deduction

                    addReason(reason, deduction, "tooSmall($smallRatio)")
                }
                return postScore
            } else if (item.isVideo) {
                val pageDimensions = SizeConstraints(pageWidthDp, pageHeightDp).also {
                    it.minWidth = 325
                    it.minHeight = 400
                    it.maxWidth = 450
                    it.maxHeight = 600
                }

                return score + scoreSizeConstraints(widthDp, heightDp, pageDimensions, reason, item.type)
            } else if (item.isAudio) {
                val minWidthDp = 300
                val minSize = SizeConstraints(pageWidthDp, pageHeightDp).also {
                    it.minWidth = minWidthDp
                    it.minHeight = 450
                    it.maxWidth = 450
                    it.maxHeight = 600
                }
                return score + scoreSizeConstraints(widthDp, heightDp, minSize, reason, item.type)
            } else if (item.isSection) {
                val minWidthDp = 300
                val minHeightDp = if (FlipboardManager.instance.isTabletMode) {
                    500
                } else {
                    450
                }
                val minSize = SizeConstraints(pageWidthDp, pageHeightDp).also {
                    it.minWidth = minWidthDp
                    it.minHeight = minHeightDp
                    it.maxWidth = 450
                    it.maxHeight = 600
                }
                return score + scoreSizeConstraints(widthDp, heightDp, minSize, reason, item.type)
            } else if (item.isNativeAd) {
                val flintAd = item.flintAd
                if (flintAd != null && "magazine" != flintAd.sub_type) {
                    val minWidthDp = 300
                    val minHeightDp = 305
                    val maxWidthDp = 450
                    val maxHeightDp = 450

                    val sizeConstraints = SizeConstraints(pageWidthDp, pageHeightDp).also {
                        it.minWidth = minWidthDp
                        it.minHeight = minHeightDp
                        it.maxWidth = maxWidthDp
                        it.maxHeight = maxHeightDp
                    }

                    // Throws when the native ad has no content item to measure.
                    val refersTo = item.refersTo ?: throw IllegalStateException("Missing content item for native ad")
                    val refersToImage = refersTo.availableImage

                    val excerptText = refersTo.strippedExcerptText ?: refersTo.subtitle
                    var estimateHeight = 0
                    // Estimates the excerpt height in dp with the 1.8 characters-per-line
                    // heuristic at the excerpt text size.
                    if (excerptText != null && excerptText.isNotEmpty()) {
                        val textSize = (resources.getDimensionPixelSize(R.dimen.section_item_text_excerpt) / density).toInt()
                        val estimateChars = widthDp * HEURISTIC_FACTOR_CHARACTER_HEIGHT_TO_WIDTH_RATIO / textSize

                        val numLines = ceil((excerptText.length.toFloat() / estimateChars.toInt()).toDouble()).toInt()
                        estimateHeight = textSize * numLines
                    }

                    // The height bounds follow the image. For example, 350 dp at aspect 1.75 gives
                    // a 200 dp image, and with 40 dp of text the bounds become 390–540 dp before
                    // clamping to the page.
                    if (refersToImage != null && refersToImage.aspectRatio() > 0) {
                        val imageHeightDp = (widthDp / refersToImage.aspectRatio()).toInt()
                        sizeConstraints.minHeight = imageHeightDp + 150 + estimateHeight
                        sizeConstraints.maxHeight = imageHeightDp + 300 + estimateHeight
                    } else {
                        val dfpMediaContent = refersTo.dfpMediaContent
                        if (dfpMediaContent != null && dfpMediaContent.hasVideoContent()) {
                            // Video content that reports no aspect ratio is treated as 1.77 wide
                            // per unit of height.
                            val mediaAspectRatio = if (dfpMediaContent.aspectRatio == 0f) 1.77f else dfpMediaContent.aspectRatio
                            val imageHeightDp = (widthDp / mediaAspectRatio).toInt()
                            sizeConstraints.minHeight = imageHeightDp + 150 + estimateHeight
                            sizeConstraints.maxHeight = imageHeightDp + 300 + estimateHeight
                        }
                    }

                    return score + scoreSizeConstraints(widthDp, heightDp, sizeConstraints, reason, item.type)
                }

                // Every remaining native ad must have a content item, otherwise this throws.
                val refersTo = item.refersTo ?: throw IllegalStateException("Missing content item for native ad")

                // the native ad gets a bonus over its content's score
                val priority = 100
                // Scores the content item in the same area. That call already applies the
                // short-page penalty, so replacing score here loses nothing from it.
                score = scoreItem(
                    pageWidth,
                    pageHeight,
                    area,
                    section,
                    refersTo,
                    portrait,
                    reason
                ) + priority
                addReason(reason, priority, "native ad")
                // Areas under 290 dp lose 50 per missing dp. At 250 dp that is −2000.
                if (heightDp < 290) {
                    val tooSmallScore = (heightDp - 290) * 50
                    score += tooSmallScore
                    addReason(reason, tooSmallScore, "tooSmall nativeAd")
                }
                return score
            } else if (item.isRateMe) {
                val minWidthDp = 360
                val minHeightDp = 310
                val maxWidthDp = 600
                val maxHeightDp = 380

                val minSize = SizeConstraints(pageWidthDp, pageHeightDp).also {
                    it.minWidth = minWidthDp
                    it.minHeight = minHeightDp
                    it.maxWidth = maxWidthDp
                    it.maxHeight = maxHeightDp
                }

                return score + scoreSizeConstraints(
                    widthDp,
                    heightDp,
                    minSize,
                    reason,
                    item.type
                )
            } else if (item.isVideoAd) {
                // Video ads start from 300–450 dp by 450–600 dp, and the bounds are replaced below
                // when a usable MP4 is found.
                val minWidthDp = 300
                val minHeightDp = 450
                val maxWidthDp = 450
                val maxHeightDp = 600

                val minSize = SizeConstraints(pageWidthDp, pageHeightDp).also {
                    it.minWidth = minWidthDp
                    it.minHeight = minHeightDp
                    it.maxWidth = maxWidthDp
                    it.maxHeight = maxHeightDp
                }

                val vast = item.vast
                if (vast != null) {
                    val mediaFiles = VastUtils.getMediaFiles(vast)
                    val mediaFile = VastUtils.selectLargestMp4(mediaFiles)
                    // Height bounds follow the largest MP4 at the area's width, and the width
                    // bounds are capped at widthDp, so the width is never too narrow. For example,
                    // 1280 × 720 at 400 dp gives 225–375 dp.
                    if (mediaFile != null && mediaFile.width > 0 && mediaFile.height > 0) {
                        minSize.minWidth = min(widthDp, 300)
                        minSize.maxWidth = min(widthDp, 450)
                        minSize.minHeight = mediaFile.height * widthDp / mediaFile.width
                        minSize.maxHeight = mediaFile.height * widthDp / mediaFile.width + 150
                    }
                }

                return score + scoreSizeConstraints(
                    widthDp,
                    heightDp,
                    minSize,
                    reason,
                    item.type
                )
            } else if (item.isMraidAd) {
                // MRAID ads default to 300–360 dp by 300–350 dp.
                val minWidthDp = 300
                val minHeightDp = 300
                val maxWidthDp = 360
                val maxHeightDp = 350

                val minSize = SizeConstraints(pageWidthDp, pageHeightDp).also {
                    it.minWidth = minWidthDp
                    it.minHeight = minHeightDp
                    it.maxWidth = maxWidthDp
                    it.maxHeight = maxHeightDp
                }

                // With a known ad size, the height bounds become the ad height plus 50 to 100 dp.
                val size = item.size
                if (size != null) {
                    minSize.minHeight = (size.height + 50)
                    minSize.maxHeight = (size.height + 100)
                }

                return score + scoreSizeConstraints(
                    widthDp,
                    heightDp,
                    minSize,
                    reason,
                    item.type
                )
            } else if (item.isMraidAdx) {
                // The bounds come from the item's DFP ad size range, with 50 dp added to both
                // height bounds.
                val minWidthDp = item.minDfpAdWidth
                val minHeightDp = item.minDfpAdHeight + 50
                val maxWidthDp = item.maxDfpAdWidth
                val maxHeightDp = item.maxDfpAdHeight + 50

                val minSize = SizeConstraints(pageWidthDp, pageHeightDp).also {
                    it.minWidth = minWidthDp
                    it.minHeight = minHeightDp
                    it.maxWidth = maxWidthDp
                    it.maxHeight = maxHeightDp
                }

                return score + scoreSizeConstraints(
                    widthDp,
                    heightDp,
                    minSize,
                    reason,
                    item.type
                )
            } else {
                // Items matching no known type lose 10000 on top of any earlier adjustments.
                score -= 10000
                addReason(reason, -10000, "unknown item type")
                return score
            }
        }

        // holds the estimated text areas at the minimum and maximum text sizes
        class TextSizeRange(
            val minimumTextSize: Int,
            val maximumTextSize: Int
        )

        /**
         * Estimates the area the given text fills at the maximum and at the minimum text size.
         */
        private fun measureText(
            text: CharSequence,
            availableWidth: Int,
            maxTextSizeResId: Int,
            minTextSizeResId: Int
        ): TextSizeRange {
            val resources = FlipboardManager.instance.resources
            val dm = resources.displayMetrics
            val density = dm.density

            val maximumTextSize =
                (resources.getDimensionPixelSize(maxTextSizeResId) / density).toInt()
            val minimumTextSize =
                (resources.getDimensionPixelSize(minTextSizeResId) / density).toInt()

            val availableWidthFloat = availableWidth.toFloat()

            val maxTextSizeFloat = maximumTextSize.toFloat()
            /**
             * Characters per line are width / size / 0.8. For example, 360 dp at size 20 gives 22
             * characters, so 100 characters take 5 lines.
             */
            val maxSizeCharsPerLine = (availableWidthFloat / maxTextSizeFloat / 0.8f).toInt()
            /**
             * Even empty text counts as one line.
             */
            val maxSizeLines = max(ceil((text.length.toFloat() / maxSizeCharsPerLine).toDouble()).toInt(), 1)
            /**
             * The area is lines × width × size × font scale. The example above gives 36000 at font
             * scale 1.
             */
            val maxSizeArea = (maxSizeLines * availableWidthFloat * maxTextSizeFloat * dm.scaledDensity / density).toInt()

            val minTextSizeFloat = minimumTextSize.toFloat()
            val minSizeCharsPerLine = (availableWidthFloat / minTextSizeFloat / 0.8f).toInt()
            val minSizeLines = max(ceil((text.length.toFloat() / minSizeCharsPerLine).toDouble()).toInt(), 1)
            val minSizeArea = (availableWidthFloat * minSizeLines * minTextSizeFloat * dm.scaledDensity / density).toInt()
            return TextSizeRange(minSizeArea, maxSizeArea)
        }

        private fun scoreImage(
            item: FeedItem,
            width: Int,
            height: Int,
            reason: StringBuilder?
        ): Int {
            // Compares the image with a pixel space of width × height and penalizes aspect
            // mismatch and heavy upscaling. Without an image, the penalty grows with the space
            // size.
            val image = item.availableImage

            // size of the space the image is drawn into
            val fw = width.toFloat()
            val fh = height.toFloat()
            val space_aspect_ratio = fw / fh

            // size of the image itself
            var iw = 0f
            var ih = 0f

            if (image != null) {
                iw = image.original_width.toFloat()
                ih = image.original_height.toFloat()
            }

            // images without known dimensions are treated as 3:2 landscape
            if (image != null && (image.original_width == 0 || image.original_height == 0)) {
                iw = 480f
                ih = 320f
            }
            // iw and ih stay 0 only when there is no image. That case takes the noImage branch.
            if (iw > 0 && ih > 0) {
                val image_aspect_ratio = iw / ih

                var tooLargeScore = 0
                // The difference is image aspect minus space aspect. Above 0.2 the image is too
                // wide for the space: −50 / max(0.07, 1 − diff), so a difference of 0.5 gives
                // −100.
                if (image_aspect_ratio - space_aspect_ratio > 0.2) {
                    tooLargeScore =
                        (-50 / max(0.07, (1 - (image_aspect_ratio - space_aspect_ratio)).toDouble())).toInt()
                    addReason(
                        reason,
                        tooLargeScore,
                        "wrongaspect-too-tall,diff=" + (image_aspect_ratio - space_aspect_ratio)
                    )
                }

                var tooSmallScore: Int
                // Below −0.07 the image is too narrow: −600 / max(0.01, 1 + diff). A difference of
                // −0.5 gives −1200, and −1 or less gives −60000.
                if (image_aspect_ratio - space_aspect_ratio < -0.07) {
                    tooSmallScore =
                        (-600 / max(0.01, (1 + (image_aspect_ratio - space_aspect_ratio)).toDouble())).toInt()
                    addReason(
                        reason,
                        tooSmallScore,
                        "wrongaspect-too-short,diff=" + (image_aspect_ratio - space_aspect_ratio)
                    )
                } else {
                    // Otherwise this is a bonus of 100 / max(0.07, diff). Any difference from
                    // −0.07 to 0.07 earns 1428, and 0.5 earns 200, so the closest matches gain
                    // most.
                    tooSmallScore =
                        (100 / max(0.07, (image_aspect_ratio - space_aspect_ratio).toDouble())).toInt()
                    addReason(
                        reason,
                        tooSmallScore,
                        "aspect,diff=" + (image_aspect_ratio - space_aspect_ratio)
                    )
                }
                var score = 0
                score += tooLargeScore + tooSmallScore

                // The scale factors needed to fill the space. The larger factor decides, and above
                // 3 it costs 100 per unit: a 150 px image in 600 px is scale 4, so −400.
                val scaleX = fw / iw
                val scaleY = fh / ih

                // penalize images that would be scaled up more than 3x
                if (scaleX > 3 && scaleX > scaleY) {
                    val qualityDeduction = (-100 * scaleX).toInt()
                    addReason(reason, qualityDeduction, "lowQuality")
                    score += qualityDeduction
                } else if (scaleY > 3) {
                    val qualityDeduction = (-100 * scaleY).toInt()
                    addReason(reason, qualityDeduction, "lowQuality")
                    score += qualityDeduction
                }
                return score
            } else {
                // A missing image costs twice the larger side of the space. For example, 800 × 600
                // px gives −1600.
                val noImage = max(width, height) * -2
                addReason(reason, noImage, "noImage")
                return noImage
            }
        }

        /**
         * Every constrained type starts at 150. Falling short of a minimum costs 500 per dp, and
         * exceeding a maximum costs 50 per dp.
         */
        private fun scoreSizeConstraints(
            widthDp: Int,
            heightDp: Int,
            sizeConstraints: SizeConstraints,
            reason: StringBuilder?,
            tag: String?
        ): Int {
            var score = 0
            val baseScore = 150
            addReason(reason, baseScore, tag + "-base")
            score += baseScore

            // For example, 280 dp against a 300 dp minimum gives −10000, and 500 dp against a 450
            // dp maximum gives −2500, each added to the base of 150.
            if (widthDp < sizeConstraints.minWidth) {
                val penalty = (widthDp - sizeConstraints.minWidth) * 500
                score += penalty
                addReason(reason, penalty, "tooNarrow")
            } else if (widthDp > sizeConstraints.maxWidth) {
                val penalty = (sizeConstraints.maxWidth - widthDp) * 50
                score += penalty
                addReason(reason, penalty, "tooWide")
            }
            if (heightDp < sizeConstraints.minHeight) {
                val penalty = (heightDp - sizeConstraints.minHeight) * 500
                score += penalty
                addReason(reason, penalty, "tooShort")
            } else if (heightDp > sizeConstraints.maxHeight) {
                val penalty = (sizeConstraints.maxHeight - heightDp) * 50
                score += penalty
                addReason(reason, penalty, "tooTall")
            }

            return score
        }

    }

    /**
     * Every assignment is clamped to the page size in dp, so a bound larger than the page becomes
     * the page size. A full-page area therefore never fails a minimum that only the page size
     * blocks.
     */
    class SizeConstraints(private val pageWidth: Int, private val pageHeight: Int) {
        /**
         * The initial 0 does not pass through the setter. Bounds a caller never assigns stay 0.
         */
        var minWidth: Int = 0
            set(value) {
                field = min(value, pageWidth)
            }

        var minHeight: Int = 0
            set(value) {
                field = min(value, pageHeight)
            }

        var maxWidth: Int = 0
            set(value) {
                field = min(value, pageWidth)
            }

        var maxHeight: Int = 0
            set(value) {
                field = min(value, pageHeight)
            }
    }

    /**
     * Returned as stored. Nothing in Group fills this except the setter.
     */
    fun getOpenMeasurementVerification(): List<VendorVerification>? {
        return openMeasurementVerification
    }

    fun setOpenMeasurementVerification(openMeasurementVerification: List<VendorVerification>?) {
        this.openMeasurementVerification = openMeasurementVerification
    }

    /**
     * Only the ad constructor sets AD. The pagebox and scoring constructors use REGULAR, and the
     * other constructors take the type from their caller.
     */
    enum class PageType {
        REGULAR,
        LOADING,
        NO_CONTENT,
        AD,
        FAVORITE_COVER
    }

    /**
     * One line for debugging: template name, the franchise item id or "none", then the type, title
     * and id of each item, each entry preceded by a tab.
     */
    override fun toString(): String {
        val sb = StringBuilder(template.name)
        sb.append("franchise: ")
        sb.append(franchiseMeta?.item?.id ?: "none")
        for ((i, item) in items.withIndex()) {
            sb.append("\tItem ")
            sb.append(i + 1)
            sb.append(": ")
            sb.append(item.type)
            sb.append(", ")
            sb.append(FeedItemAttribution.getTitle(item))
            sb.append(", ")
            sb.append(item.id)
        }
        return sb.toString()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the template name, item ids, score, section id, pagebox text, franchise metadata and
     * page type into a single Bundle. Fields left out are back at their defaults after
     * unparceling.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val bundle = Bundle()
        bundle.putString("template", template.name)

        // Slots are filled in order only for items with a non-null type. Untyped items leave null
        // slots at the end of the array.
        val itemIds = arrayOfNulls<String>(items.size)
        run {
            var ii = 0
            for (item in items) {
                item.type?.let {
                    itemIds[ii++] = item.id
                    // Pagebox items are also saved whole, as their toString() text, under one key,
                    // so the last pagebox item written is the one kept. The Parcel constructor
                    // parses that text back with Json.
                    if (item.isPagebox) {
                        bundle.putString("pageboxItem", item.toString())
                    }
                }
            }
        }
        bundle.putStringArray("itemIds", itemIds)
        bundle.putInt("score", score)
        // Only the section's id is saved, and only when there is a section.
        section?.let {
            bundle.putString("sectionId", it.sectionId)
        }
        pagebox?.let {
            bundle.putString("pagebox", it.toString())
        }
        franchiseMeta?.let {
            bundle.putBundle("franchiseMeta", it.toBundle())
        }
        // The enum name is saved as text. PageType.valueOf on restore throws for a name it doesn't
        // know.
        bundle.putString("pageType", pageType.name)
        dest.writeBundle(bundle)
    }

    /**
     * Rebuilds a group from the Bundle written by writeToParcel. Missing page type, template name
     * or item ids throw IllegalArgumentException.
     */
    constructor(parcel: Parcel) {
        val bundle = parcel.readBundle(Group::class.java.classLoader)
                ?: throw IllegalArgumentException("Missing bundle in parcel")
        val templateName = bundle.getString("template")
        val itemIds = bundle.getStringArray("itemIds")
        val sectionId = bundle.getString("sectionId")
        // The page type is parsed before the template and items are checked, so a bad type name
        // fails first.
        val pageTypeString = bundle.getString("pageType")
                ?: throw IllegalArgumentException("Missing page type in parcel")
        this.pageType = PageType.valueOf(pageTypeString)

        if (templateName == null || itemIds == null) {
            throw IllegalArgumentException("Not enough information to unparcel group")
        }

        val flipboardManager = FlipboardManager.instance
        // The template is looked up by name. An unknown name is reported through CrashReporter
        // before the exception is thrown.
        this.template = flipboardManager.findPageTemplate(templateName) ?: run {
            val ex = IllegalArgumentException("Couldn't find template")
            CrashReporter.logException(ex, "Template name was $templateName")
            throw ex
        }
        val restoredItems = ArrayList<FeedItem>(itemIds.size)
        this.items = restoredItems

        // an unknown section id falls back to a bare section with that id
        val foundSection = flipboardManager.user.findSection(sectionId)
        // A section id that the user's sections don't contain still gets a bare Section carrying
        // that id, so the section is non-null whenever an id was saved.
        this.section = if (foundSection == null && sectionId != null) {
            Section(sectionId, null, null, null, null, false)
        } else {
            foundSection
        }

        // items not found in the section are restored from the saved pagebox item
        this.section?.let { restoredSection ->
            for (itemId in itemIds) {
                var item = restoredSection.findItem(itemId)
                if (item == null) {
                    val pageboxItem = bundle.getString("pageboxItem")
                    if (pageboxItem != null) {
                        item = Json.fromStringAs(pageboxItem, FeedItem::class.java)
                    }
                    // The saved pagebox text is removed after the first id that isn't found, so at
                    // most one missing item is restored from it. Later misses are dropped.
                    bundle.remove("pageboxItem")
                }
                // Ids found neither in the section nor in the pagebox text are skipped, so the
                // restored list can be shorter than the saved ids. With no section, the list stays
                // empty.
                if (item != null) {
                    restoredItems.add(item)
                }
            }
        }

        // The score is restored as saved and not recomputed.
        score = bundle.getInt("score")
        val pageboxJson = bundle.getString("pagebox")
        val restoredPagebox = pageboxJson?.let {
            Json.fromStringAs(it, SidebarGroup::class.java)
        }

        bundle.getBundle("franchiseMeta")?.let {
            franchiseMeta = FranchiseGroupItem.fromBundle(it)
        }
        pagebox = restoredPagebox
        // The pending ad is never restored, so a restored AD page keeps its page type but has no
        // ad.
        ad = null
    }
}
