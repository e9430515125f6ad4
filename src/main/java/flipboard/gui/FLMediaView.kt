/*
 * A frame layout that shows one image and adds its children only when first needed: an ImageView
 * for the picture, a busy view for download progress, and a tappable download icon for on-demand
 * loads. Callers can give the image's pixel size up front, so onMeasure follows the image's aspect
 * ratio before any pixels arrive. A request passed to setOnDemandImageUrl is stored and run only
 * when the icon is tapped. setActive starts or stops an animated drawable. If the image is already
 * animated when the view attaches, the view also subscribes so that a starting flip stops the
 * animation.
 */
package flipboard.gui

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import flipboard.gui.Activatable
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.rx.LifecycleBinder
import flipboard.app.flipping.FlipUtil
import flipboard.core.R
import flipboard.util.ImageLoader
import kotlin.math.min
import app.feed.text.UiUtils

class FLMediaView : FrameLayout, Activatable, View.OnClickListener {

    private var imageView: ImageView? = null
    private var busyView: FLBusyView? = null
    /**
     * Expected image size in pixels. While either is 0, the start value and what reset restores,
     * onMeasure falls back to normal FrameLayout measuring.
     */
    private var imageWidth: Int = 0
    private var imageHeight: Int = 0
    private var active: Boolean = false
    /**
     * Set in onAttachedToWindow; subscribeToFlips returns early until it is true.
     */
    private var attached: Boolean = false
    private var loadView: FLChameleonImageView? = null
    /**
     * Pending request, held while the download icon is shown; onClick runs it once and then clears
     * it.
     */
    private var onDemandLoader: ImageLoader.ImageRequest? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    val drawable: Drawable?
        get() = imageView?.getDrawable()

    val isActive: Boolean
        get() = active

    val isLoadViewShown: Boolean
        get() = loadView?.visibility == View.VISIBLE

    fun setImageResource(resId: Int) {
        getOrCreateImageView().setImageResource(resId)
    }

    /**
     * Takes a resource id and does the same as setImageResource.
     */
    fun setBitmap(bitmap: Int) = getOrCreateImageView().setImageResource(bitmap)

    fun setBitmap(bitmap: Bitmap) = getOrCreateImageView().setImageBitmap(bitmap)

    fun setDrawable(drawable: Drawable?) {
        getOrCreateImageView().setImageDrawable(drawable)
    }

    override fun setForeground(foreground: Drawable?) {
        super.setForeground(foreground)
    }

    fun setDownloadProgress(progress: Float) {
        // Values in [0, 1) show the busy view, creating it if needed. Anything else hides it only
        // if it already exists: 0.4 shows it, while 1.0 or -1 hides it.
        if (progress >= 0 && progress < 1) {
            getOrCreateBusyView().setProgressPercent(progress)
        } else {
            busyView?.setVisibility(View.INVISIBLE)
        }
    }

    fun setOnDemandImageUrl(onDemandLoader: flipboard.util.ImageLoader.ImageRequest) {
        this.onDemandLoader = onDemandLoader
        getOrCreateLoadView().setVisibility(View.VISIBLE)
    }

    fun setScaleType(type: ImageView.ScaleType) {
        getOrCreateImageView().setScaleType(type)
    }

    /**
     * Set the image dimensions so that we can properly measure ourselves before we have the actual image.
     */
    fun setImageSize(width: Int, height: Int) {
        this.imageWidth = width
        this.imageHeight = height
    }

    /**
     * We have special handling for lifecycle of animated images. These need to stop animating
     * when not active.
     */
    override fun setActive(active: Boolean): Boolean {
        this.active = active
        val d = imageView?.getDrawable()
        // Only animated drawables react; with a static image only the flag changes.
        if (d is Animatable) {
            if (active) d.start() else d.stop()
        }
        return active
    }

    /**
     * Empties the view for reuse while its children stay attached. Zeroing the size stops
     * onMeasure from forcing an aspect ratio.
     */
    fun reset() {
        imageView?.setImageDrawable(null)
        busyView?.setVisibility(View.INVISIBLE)
        this.onDemandLoader = null
        loadView?.setVisibility(View.INVISIBLE)
        this.imageWidth = 0
        this.imageHeight = 0
    }

    /** Drops the shown image (and any pending on-demand load), as [reset] does. */
    fun clear() = reset()

    /**
     * Created on first use with CENTER_CROP as the default scale type and added as a child. Later
     * calls return the same instance.
     */
    fun getOrCreateImageView(): ImageView {
        var i = imageView
        if (i == null) {
            i = ImageView(context)
            imageView = i
            i.setScaleType(ImageView.ScaleType.CENTER_CROP)
            addView(i)
        }
        return i
    }

    private fun getOrCreateBusyView(): FLBusyView {
        var b = busyView
        if (b == null) {
            // Create busy view.
            b = FLBusyView(context, null, android.R.style.Widget_Holo_Light_ProgressBar_Large)
            busyView = b
            // Fixed square size from a dimension resource, centered in the frame.
            val size = resources.getDimensionPixelSize(R.dimen.fltoolbar_busyview_size)
            val layoutParams = LayoutParams(size, size, Gravity.CENTER)
            b.setLayoutParams(layoutParams)
            addView(b)
        }
        return b
    }

    /**
     * Built once as a centered, wrap-content download icon, white normally and light gray when
     * pressed. This view is its click listener, so a tap reaches onClick.
     */
    private fun getOrCreateLoadView(): View {
        var lv = loadView
        if (lv == null) {
            lv = FLChameleonImageView(context)
            loadView = lv
            lv.setImageResource(R.drawable.icon_download)
            lv.setDefaultAndPressedColors(
                UiUtils.getColorRes(getContext(), R.color.white),
                UiUtils.getColorRes(getContext(), R.color.gray_light))

            val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER)
            lv.setLayoutParams(layoutParams)
            lv.setOnClickListener(this)
            addView(lv)
        }
        return lv
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        subscribeToFlips()
    }

    override fun onClick(v: View) {
        if (onDemandLoader != null) {
            // Loads into this view, hides the icon and drops the request, so a second tap does
            // nothing.
            onDemandLoader?.let { loader ->
                loader.forceLoad()
                loader.into(this)
                loadView?.setVisibility(View.INVISIBLE)
                onDemandLoader = null
            }
        }
    }

    private fun subscribeToFlips() {
        val imageView = this.imageView
        if (!attached || imageView == null) return

        val d = imageView.getDrawable()
        // The drawable is checked once, here; only an animated one leads to a subscription.
        if (d is Animatable) {
            // Stops the image view's animation on each flip-start event from FlipUtil's listener
            // stream. The chain is passed to LifecycleBinder together with this view before
            // subscribing.
            LifecycleBinder.bind(
                FlipUtil.getListeners()
                    .filter(FlipStartedPredicate)
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .doOnNext(FlipStopAnimationConsumer(imageView)),
                this).subscribe()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (imageWidth > 0 && imageHeight > 0) {
            var width: Int
            var height: Int

            // Set our measured size to be like the full image (in terms of aspect ratio)
            // but limited to the size given to us by our parent.
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
                width = MeasureSpec.getSize(widthMeasureSpec)
                if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                    height = MeasureSpec.getSize(heightMeasureSpec)
                } else {
                    // Height follows the image ratio from the fixed width and is capped by an
                    // AT_MOST limit. Example: for an 800x600 image, width exactly 400 and height
                    // at most 250, 400*600/800 = 300, which is capped to 250.
                    height = width * imageHeight / imageWidth
                    if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                        height = min(height, MeasureSpec.getSize(heightMeasureSpec))
                    }
                }
            } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                height = MeasureSpec.getSize(heightMeasureSpec)
                // The same in the other direction: for an 800x600 image with height exactly 300,
                // width = 300*800/600 = 400, then capped by an AT_MOST width.
                width = height * imageWidth / imageHeight
                if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                    width = min(width, MeasureSpec.getSize(widthMeasureSpec))
                }
            } else {
                // When neither side is fixed, the image's own size is used and each side is capped
                // on its own by an AT_MOST limit, which can change the aspect ratio.
                width = imageWidth
                if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                    width = min(width, MeasureSpec.getSize(widthMeasureSpec))
                }

                height = imageHeight
                if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                    height = min(height, MeasureSpec.getSize(heightMeasureSpec))
                }
            }

            // Make the image view fill us exactly.
            val childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
            val childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            // The image view is forced to exactly the computed box. The busy view and icon are
            // measured against the parent's original specs, so they keep their own sizes.
            imageView?.measure(childWidthSpec, childHeightSpec)
            busyView?.let { measureChild(it, widthMeasureSpec, heightMeasureSpec) }
            loadView?.let { measureChild(it, widthMeasureSpec, heightMeasureSpec) }
            setMeasuredDimension(width, height)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
