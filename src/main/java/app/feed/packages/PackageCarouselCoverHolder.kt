/*
 * Shows a home carousel package as one large main story plus two smaller stories to its left and
 * right. The constructor inflates the layout, finds every view once, sets up the section actions
 * button from the parent section (or the holder's own section when there is none), and routes all
 * taps to the shared ActionHandler. bind takes the first three sorted items of a CarouselPackage,
 * fills the main card itself and hands the other two to a SmallItemHolder each, and every card
 * ends in bindDetails. Click handlers read the item saved by the latest bind, so bind must run
 * before any tap.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import com.flipboard.data.models.ValidImage
import app.ads2.ActionHandler
import app.ads2.UserCommsManager
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.component.PaywallIndicatorView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import io.reactivex.rxjava3.functions.Consumer
import app.rx.ApiSubscriber
import app.rx.bindTo
import app.feed.text.UiUtils

class PackageCarouselCoverHolder(parent: ViewGroup, parentSection: Section?, section: Section, private val actionHandler: ActionHandler) : PackageItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.package_item_home_carousel_cover, parent, false)) {
    private val logoView: View
    private val sectionActionsView: ImageView
    private val mainItemView: View
    private val mainImageView: FLMediaView
    private val videoIconView: View
    private val playbackDurationView: TextView
    private val titleView: TextView
    private val publisherAvatarView: FLMediaView
    private val publisherNameView: TextView
    private val overflowView: View
    private val paywallIndicatorView: PaywallIndicatorView
    private val storyboardDetailContainer: View
    private val itemTypeView: TextView
    private val curatedByView: View
    private val leftItemHolder: SmallItemHolder
    private val rightItemHolder: SmallItemHolder
    /**
     * Set only in bind; a tap on the main card, avatar or overflow before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mainItem: FeedItemDisplayModel

    init {
        logoView = this.itemView.findViewById(R.id.package_item_home_carousel_cover_logo)
        sectionActionsView = this.itemView.findViewById(R.id.package_item_home_carousel_cover_section_actions)
        mainItemView = this.itemView.findViewById(R.id.package_item_home_carousel_cover_main_item)
        mainImageView = this.itemView.findViewById(R.id.package_item_home_carousel_cover_main_image)
        videoIconView = this.itemView.findViewById(R.id.package_item_home_carousel_cover_main_video_icon)
        playbackDurationView = this.itemView.findViewById(R.id.package_item_home_carousel_cover_main_playback_duration)
        titleView = this.itemView.findViewById(R.id.package_item_home_carousel_cover_main_title)
        publisherAvatarView = this.itemView.findViewById(R.id.package_item_home_carousel_cover_main_publisher_avatar)
        publisherNameView = this.itemView.findViewById(R.id.package_item_home_carousel_cover_main_publisher_name)
        overflowView = this.itemView.findViewById(R.id.package_item_home_carousel_cover_main_overflow)
        paywallIndicatorView = this.itemView.findViewById(R.id.package_item_home_carousel_cover_paywall_indicator)
        storyboardDetailContainer = this.itemView.findViewById(R.id.package_item_home_carousel_cover_main_storyboard_detail_container)
        itemTypeView = storyboardDetailContainer.findViewById<TextView>(R.id.package_franchise_carousel_item_type)
        curatedByView = this.itemView.findViewById(R.id.package_item_home_carousel_cover_main_curated_by)
        leftItemHolder = SmallItemHolder(this.itemView.findViewById(R.id.package_item_home_carousel_cover_left_item))
        rightItemHolder = SmallItemHolder(this.itemView.findViewById(R.id.package_item_home_carousel_cover_right_item))
        // The parent section wins whenever it is non-null, so a nested package takes its logo and
        // actions button from the enclosing section.
        val actualSection = parentSection ?: section
        logoView.setVisibility(if (actualSection.isCoverStories) View.VISIBLE else View.GONE)
        // The actions button is hidden only when all three tests fail; a section that is
        // customizable, a dynamic feed or followed by the user shows it.
        if (!actualSection.isCustomizable
                && !actualSection.meta.dynamicFeed
                && !FlipboardManager.instance.user.isFollowing(actualSection)) {
            sectionActionsView.setVisibility(View.GONE)
        } else {
            sectionActionsView.setVisibility(View.VISIBLE)
            // Plain sections and boards the user owns get the caret; cover stories, topics and
            // boards owned by others get the personalize icon. For example, a topic section takes
            // the else branch.
            if (!actualSection.isCoverStories
                    && !actualSection.isTopic
                    && (!actualSection.isBoard || actualSection.isOwnBoard)) {
                sectionActionsView.setImageResource(R.drawable.ic_caret)
            } else {
                sectionActionsView.setImageResource(R.drawable.ic_personalize)
                // Only the personalize icon gets the overlay background; the caret branch leaves
                // the background as the layout sets it.
                sectionActionsView.setBackgroundResource(R.drawable.semi_transparent_square_overlay)
            }
            // The listener is set only when the button is visible, so a hidden button never calls
            // the section menu.
            sectionActionsView.setOnClickListener { view -> onSectionActionsClicked(this, view) }
        }
        mainItemView.setOnClickListener { view -> onMainItemClicked(this, view) }
        publisherAvatarView.setOnClickListener { view -> onMainLinkClicked(this, view) }
        overflowView.setOnClickListener { view -> onOverflowClicked(this, view) }
        paywallIndicatorView.isOverlay = true
        // Listens for user-comms events so the topic-added tip can anchor to this holder's actions
        // button; the subscription lasts while the holder's view is attached to the window.
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            // Each attach starts a new subscription. Ending it is left to bindTo(view), which is
            // why the detach callback below has no body.
            override fun onViewAttachedToWindow(view: View) {
                UserCommsManager.getStream().events()
                        .doOnNext(TopicTipListener(parent, this@PackageCarouselCoverHolder, actualSection))
                        .bindTo(view)
                        .subscribe(ApiSubscriber())
            }

            override fun onViewDetachedFromWindow(view: View) {
            }
        })
    }

    /**
     * The holder is passed in by the listener lambdas, and the handler reads its ActionHandler at
     * tap time.
     */
    private fun onSectionActionsClicked(holder: PackageCarouselCoverHolder, view: View) {
        holder.actionHandler.showSectionMenu(view, "home_carousel")
    }

    private fun onMainItemClicked(holder: PackageCarouselCoverHolder, view: View) {
        // Passes the whole card view, not the tapped child, as the view the item was opened from.
        holder.actionHandler.onItemClicked(holder.mainItem.item, holder.itemView, "layout")
    }

    private fun onMainLinkClicked(holder: PackageCarouselCoverHolder, view: View) {
        // The avatar tap does nothing when the main item has no section link.
        val link = holder.mainItem.sectionLink
        if (link != null) {
            holder.actionHandler.openSectionLink(link)
        }
    }

    private fun onOverflowClicked(holder: PackageCarouselCoverHolder, view: View) {
        // The payload is cast to FeedItem, so a payload of any other type throws here.
        holder.actionHandler.showOverflowMenu(holder.mainItem.item.payload as FeedItem, view, true, true, true)
    }

    // Storyboards show the item-type detail and curator; other items show the paywall badge instead
    fun bindDetails(item: FeedItemDisplayModel, detailView: View, curatedByView: View, storyboardImageView: FLMediaView?, indicatorTextView: TextView, paywallIndicatorView: View) {
        // Flippable items show the item-type label and curator and hide the paywall badge. Other
        // items hide both and show the badge depending on the payload.
        val context = detailView.getContext()
        if (item.isFlippable) {
            detailView.setVisibility(View.VISIBLE)
            paywallIndicatorView.setVisibility(View.GONE)
            // The label text always comes from the same string resource; only its visibility
            // changes per item.
            indicatorTextView.setText(context.getText(R.string.profile_metric_packages_singular))
            curatedByView.setVisibility(View.VISIBLE)
            // The main card passes null here, so only the small cards ever show a storyboard
            // image.
            if (storyboardImageView != null) {
                storyboardImageView.setVisibility(View.VISIBLE)
                ImageLoader.with(context).load(item.image).into(storyboardImageView)
            }
        } else {
            storyboardImageView?.setVisibility(View.GONE)
            paywallIndicatorView.setVisibility(if (item.item.payload.isRead) View.VISIBLE else View.GONE)
            detailView.setVisibility(View.GONE)
            curatedByView.setVisibility(View.GONE)
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // The cast and the three index reads need a CarouselPackage with at least three sorted
        // items that are all FeedItemDisplayModel; fewer items throw IndexOutOfBoundsException.
        val carouselPackage = packageItem as CarouselPackage
        mainItem = carouselPackage.sortedItems.get(0) as FeedItemDisplayModel
        val leftItem = carouselPackage.sortedItems.get(1) as FeedItemDisplayModel
        val rightItem = carouselPackage.sortedItems.get(2) as FeedItemDisplayModel
        val context = itemView.context
        ImageLoader.with(context)
                .load(mainItem.image)
                .into(mainImageView)
        videoIconView.setVisibility(if (mainItem.isCollection) View.VISIBLE else View.GONE)
        UiUtils.setTextOrHide(playbackDurationView, mainItem.duration)
        UiUtils.setTextOrHide(titleView, mainItem.subtitle)
        val publisherAvatar: ValidImage?
        if (mainItem.isFlippable) {
            publisherAvatar = mainItem.sectionImage
        } else {
            publisherAvatar = mainItem.sectionLink?.image
        }
        // A null avatar hides the view, so the publisher name keeps the row's space.
        if (publisherAvatar != null) {
            publisherAvatarView.setVisibility(View.VISIBLE)
            ImageLoader.with(context)
                    .load(publisherAvatar)
                    .placeholder(R.drawable.avatar_default)
                    .circleCrop()
                    .into(publisherAvatarView)
        } else {
            publisherAvatarView.setVisibility(View.GONE)
        }
        publisherNameView.setText(mainItem.slug)
        // Resource id 0 means no drawable. The priority bolt goes in the start slot and the
        // verified checkmark in the end slot, so an item with both shows them around the name.
        val priorityIconRes = if (mainItem.isHighPriority) R.drawable.ic_redbolt else 0
        val verifiedIconRes = if ((mainItem.item.payload as FeedItem).verifiedType != null) R.drawable.ic_verified_checkmark else 0
        publisherNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(priorityIconRes, 0, verifiedIconRes, 0)
        leftItemHolder.bind(leftItem)
        rightItemHolder.bind(rightItem)
        // Called last, after the main card's image and texts are set, with the main card's detail
        // views and no storyboard image.
        bindDetails(mainItem, storyboardDetailContainer, curatedByView, null, itemTypeView, paywallIndicatorView)
    }

    /**
     * Inner class, so its handlers reach the outer actionHandler and bindDetails directly.
     */
    private inner class SmallItemHolder(private val itemView: View) {
        private val imageView: FLMediaView
        private val videoIconView: View
        private val durationView: TextView
        private val titleView: TextView
        private val publisherNameView: TextView
        private val overflowView: View
        private val curatedByView: View
        private val paywallIndicatorView: PaywallIndicatorView
        private val itemTypeDetailView: View
        private val itemTypeView: TextView
        private val storyboardImageView: FLMediaView
        /**
         * Set in bind, so the small card's taps also need a bind first.
         */
        private lateinit var item: FeedItemDisplayModel

        init {
            this.imageView = itemView.findViewById(R.id.package_item_home_carousel_small_item_image)
            this.videoIconView = itemView.findViewById(R.id.package_item_home_carousel_small_item_video_icon)
            this.durationView = itemView.findViewById(R.id.package_item_home_carousel_small_item_playback_duration)
            this.titleView = itemView.findViewById(R.id.package_item_home_carousel_small_item_title)
            this.publisherNameView = itemView.findViewById(R.id.package_item_home_carousel_small_item_publisher_name)
            this.overflowView = itemView.findViewById(R.id.package_item_home_carousel_small_item_overflow)
            this.curatedByView = itemView.findViewById(R.id.package_item_home_carousel_small_item_curated_by)
            this.paywallIndicatorView = itemView.findViewById(R.id.package_item_home_carousel_small_item_paywall_indicator)
            this.itemTypeDetailView = itemView.findViewById(R.id.package_item_home_carousel_small_item_item_type_detail)
            this.itemTypeView = itemTypeDetailView.findViewById<TextView>(R.id.package_franchise_carousel_item_type)
            this.storyboardImageView = itemView.findViewById(R.id.package_item_home_carousel_small_item_storyboard_image)
            // The tapped small card view, not the whole carousel, is what gets passed on as the
            // source view.
            itemView.setOnClickListener { view -> onItemClicked(this@PackageCarouselCoverHolder, view) }
            overflowView.setOnClickListener { view -> onOverflowClicked(this@PackageCarouselCoverHolder, view) }
            paywallIndicatorView.useSmallVariant = true
        }

        private fun onItemClicked(holder: PackageCarouselCoverHolder, view: View) {
            holder.actionHandler.onItemClicked(item.item, view, "layout")
        }

        private fun onOverflowClicked(holder: PackageCarouselCoverHolder, view: View) {
            holder.actionHandler.showOverflowMenu(item.item.payload as FeedItem, view, true, true, true)
        }

        fun bind(item: FeedItemDisplayModel) {
            this.item = item
            val context = itemView.context
            titleView.text = item.subtitle
            // An image is shown only for non-flippable items that have one. The title then gets 3
            // lines beside it; without an image the title may take 6 lines.
            if (item.image != null && !item.isFlippable) {
                imageView.setVisibility(View.VISIBLE)
                videoIconView.setVisibility(if (item.isCollection) View.VISIBLE else View.GONE)
                UiUtils.setTextOrHide(durationView, item.duration)
                titleView.setMaxLines(3)
                ImageLoader.with(context)
                        .load(item.image)
                        .into(imageView)
            } else {
                imageView.setVisibility(View.GONE)
                videoIconView.setVisibility(View.GONE)
                durationView.setVisibility(View.GONE)
                titleView.setMaxLines(6)
            }
            // setTextAppearance can apply a color from the style, so the explicit setTextColor
            // calls come after it to decide the final color.
            if (item.isFlippable) {
                TextViewCompat.setTextAppearance(titleView, R.style.Flipboard_Content_StoryHeading_Small)
                // -1 sets every ARGB bit, i.e. opaque white.
                titleView.setTextColor(-1)
                TextViewCompat.setTextAppearance(publisherNameView, R.style.Flipboard_UI_Body_XSmall_Standard)
                publisherNameView.setTextColor(-1)
            } else {
                TextViewCompat.setTextAppearance(titleView, R.style.Flipboard_Content_StoryHeading_XSmall)
                // Non-flippable titles and names use the theme's textPrimary, so they follow the
                // current theme.
                titleView.setTextColor(UiUtils.resolveThemeColor(context, R.attr.textPrimary))
                TextViewCompat.setTextAppearance(publisherNameView, R.style.Flipboard_UI_Body_Small_Standard)
                publisherNameView.setTextColor(UiUtils.resolveThemeColor(context, R.attr.textPrimary))
            }
            publisherNameView.setText(item.slug)
            // Same icon rule as the main card: bolt at the start for high priority, checkmark at
            // the end when the payload has a verified type.
            val priorityIconRes = if (item.isHighPriority) R.drawable.ic_redbolt else 0
            val verifiedIconRes = if ((item.item.payload as FeedItem).verifiedType != null) R.drawable.ic_verified_checkmark else 0
            publisherNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(priorityIconRes, 0, verifiedIconRes, 0)
            // Unlike the main card, small cards pass their storyboard image view, so flippable
            // small items load and show the item image there.
            bindDetails(item, itemTypeDetailView, curatedByView, storyboardImageView, itemTypeView, paywallIndicatorView)
        }
    }


    /**
     * Reacts to user-comms events by their string name; the group view only supplies the context
     * for the tip.
     */
    private class TopicTipListener internal constructor(private val group: ViewGroup, private val holder: PackageCarouselCoverHolder, private val section: Section) : Consumer<String> {
        private fun handleTipAction(it: String) {
            // Only "topic_added_personalize_tip" does anything; every other event is ignored.
            when (it) {
                "topic_added_personalize_tip" -> {
                    val context = group.context
                    // The tip is anchored to the holder's section actions button and given the
                    // section picked in the constructor.
                    UserCommsManager.showTopicAddedPersonalizeTip(context, holder.sectionActionsView, section)
                }
                else -> {
                }
            }
        }

        /**
         * The stream hands each event here through doOnNext.
         */
        override fun accept(t: String) = handleTipAction(t)

    }

}
