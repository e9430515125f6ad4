/*
 * Shows an audio feed item as a full-bleed page. Binding fills in the title, the duration, the
 * source name with a service icon, a blurred and darkened copy of the item image as the
 * background, the action bar and the play overlay. The overlay toggles playback through the shared
 * AudioPlaybackManager. The manager's state callbacks are registered only while the view is
 * attached, and they swap the overlay between play and pause images. bind must run before getItem,
 * because item is lateinit.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.BlendModeCompat
import androidx.lifecycle.lifecycleScope
import app.ads2.DurationFormatter
import app.ads2.getFlipboardActivity
import app.audio.AudioPlaybackManager
import app.feed.data.AudioItem
import app.feed.text.UiUtils
import app.math.RxUtils
import app.rx.ApiSubscriber
import app.rx.LifecycleBinder
import app.rx.Optional2
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.ViewBindings
import flipboard.gui.section.FeedItemAttribution
import flipboard.gui.section.ItemActionBar
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import kotlinx.coroutines.launch

class AudioView(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs), AdItemHost {

    private val titleView: TextView by ViewBindings.bindView(this, R.id.item_title)
    private val durationView: TextView by ViewBindings.bindView(this, R.id.item_duration)
    private val subtitleView: TextView by ViewBindings.bindView(this, R.id.item_subtitle)
    private val serviceIconView: ImageView by ViewBindings.bindView(this, R.id.item_service_icon)
    private val imageView: FLMediaView by ViewBindings.bindView(this, R.id.item_image)
    private val itemActionBar: ItemActionBar by ViewBindings.bindView(this, R.id.item_action_bar)

    private val playOverlay: ImageView by ViewBindings.bindView(this, R.id.item_play_overlay)

    private var playableItem: AudioItem<FeedItem>? = null

    override fun canSwipe(offset: Int): Boolean {
        return false
    }

    private lateinit var item: FeedItem

    override fun getItem(): FeedItem {
        return item
    }

    override fun getView(): AudioView {
        return this
    }

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        this.item = item
        // The safe cast yields null instead of throwing when the item is not an AudioItem, and
        // then the play overlay's click does nothing.
        playableItem = item.toValidItem(false) as? AudioItem<FeedItem>
        this.titleView.text = item.title

        // A duration of zero or less becomes null, so the duration view is hidden rather than
        // showing a formatted zero; for example, 0 gives null and then GONE.
        val duration: Number? = item.duration.takeIf { it > 0 }
        val formattedDuration = duration?.let { DurationFormatter.format(it.toLong()) }
        this.durationView.text = formattedDuration
        this.durationView.visibility = if (formattedDuration != null) View.VISIBLE else View.GONE


        // A solid black background is set first, so the view has a background until the blurred
        // image replaces it.
        setBackgroundColor(UiUtils.getColorRes(context, R.color.true_black))

        val image = item.availableImage
        if (image != null) {
            // Once the image has loaded into imageView, its drawable is redrawn into a bitmap at
            // its intrinsic size, blurred through FeedItemAttribution.blurBitmap and darkened with
            // a color filter. Optional2 carries a null result when there is no drawable or the
            // blur returns nothing.
            val blurredBackground = RxUtils.toObservable(ImageLoader.get(context).load(image).into(imageView)).map {
                val drawable = imageView.drawable
                Optional2(
                    if (drawable == null) null else {
                        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
                        drawable.draw(Canvas(bitmap))
                        FeedItemAttribution.blurBitmap(context, bitmap, 250)?.let {
                            BitmapDrawable(resources, it).apply {
                                UiUtils.applyColorFilter(this, UiUtils.getColorRes(context, R.color.image_foreground_darkening), BlendModeCompat.DARKEN)
                            }
                        }
                    }
                )
            }
            // The blur runs via subscribeOnIo and is bound to this view's lifecycle. Each emitted
            // value becomes the background, so an empty Optional2 clears the black background set
            // above.
            LifecycleBinder.bind(RxUtils.subscribeOnIo(blurredBackground), this)
                    .doOnNext { optionalDrawable ->
                        background = optionalDrawable.value
                    }
                    .subscribe(ApiSubscriber())
        }
        val sourceName = FeedItemAttribution.getSourceName(item)
        if (sourceName != null) {
            subtitleView.text = sourceName
            subtitleView.visibility = View.VISIBLE
            val config = FlipboardManager.instance.getConfigServiceFromDomain(item.sourceDomain)
            // Only a service config whose id is "soundcloud" shows its icon; any other domain, or
            // one with no config, hides the icon.
            if (config != null && config.id == "soundcloud") {
                serviceIconView.visibility = View.VISIBLE
                ImageLoader.get(context).load(config.icon).into(serviceIconView)
            } else {
                serviceIconView.visibility = View.GONE
            }
        } else {
            subtitleView.visibility = View.GONE
        }

        itemActionBar.setInverted(true)
        itemActionBar.bind(section, item, this)

        bindPlayButton(section)
    }

    override fun isFullBleed(): Boolean {
        return true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The listener is added here and removed on detach, so the manager only updates the
        // overlay while the view is in a window.
        AudioPlaybackManager.getInstance(context).addListener(::onPlaybackStateChanged)
    }

    override fun onDetachedFromWindow() {
        AudioPlaybackManager.getInstance(context).removeListener(::onPlaybackStateChanged)
        super.onDetachedFromWindow()
    }

    fun setFullBleedIntoHeader(fullBleedIntoHeader: Boolean) {
        // Top padding equals the action bar height only on phones that bleed into the header;
        // otherwise it is 0.
        val actionBarHeight = if (fullBleedIntoHeader && FlipboardManager.instance.isPhone) {
            resources.getDimensionPixelSize(R.dimen.action_bar_height)
        } else {
            0
        }
        setPadding(0, actionBarHeight, 0, 0)
    }

    private fun bindPlayButton(section: Section) {
        playOverlay.setOnClickListener { _ ->
            playableItem?.let { audioItem ->
                val activity = getFlipboardActivity()

                // The toggle runs in the activity's lifecycleScope. If the manager's current item
                // is this audio item, playback stops; otherwise this item starts playing within
                // the given section.
                activity.lifecycleScope.launch {
                    val manager = AudioPlaybackManager.getInstance(context)
                    if (manager.isCurrentItem(audioItem)) {
                        manager.stopPlayback()
                    } else {
                        manager.startPlayback(audioItem, section)
                    }
                }
            }

        }
    }

    private fun onPlaybackStateChanged(currentPlayingItemId: String?, isPlaying: Boolean) {
        val itemId = playableItem?.label
        // The pause image shows only when the playing item's id matches this item's label and
        // playback is active. If another item is playing, or playback is paused, the play image
        // shows.
        val shouldShowPause = itemId == currentPlayingItemId && isPlaying
        playOverlay.setImageResource(if (shouldShowPause) R.drawable.audio_pause_button_inverted else R.drawable.audio_play_button_inverted)
    }
}
