/*
 * Turns fluent image requests into Coil requests run by one Coil loader, which is built on first
 * use and downloads through a shared OkHttp client whose HTTP cache lives in the app's cache
 * directory. with must run before any load, because both the client and the loader take the
 * context that with records. An ImageRequest only stores settings in its fields until into,
 * observeBitmap or prefetch hands them to newRequest, or isCached and the raw-byte methods turn
 * the source into a URL through resolveUrl. For an ImageDescriptor source, DescriptorUrlMapper
 * picks the rendition once Coil knows the target size. MediaViewTarget and ResultListener then
 * pass the outcome to the view and to the returned stream.
 */
package flipboard.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.Pair
import android.widget.ImageView
import app.ads2.FeedImageDescriptor
import app.ads2.FocusedCropTransformation
import app.ads2.ImageDescriptor
import app.ads2.ValidImageWrapper
import coil.disk.DiskCache
import coil.map.Mapper
import coil.request.CachePolicy
import coil.request.ErrorResult
import coil.request.NullRequestDataException
import coil.request.Options
import coil.request.SuccessResult
import coil.size.Precision
import coil.size.Scale
import coil.size.Size
import coil.size.pxOrElse
import coil.target.ViewTarget
import coil.transform.CircleCropTransformation
import com.flipboard.data.models.ValidImage
import flipboard.gui.FLMediaView
import flipboard.model.Image
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.AsyncSubject
import okhttp3.Cache
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import java.io.File
import java.io.IOException
import coil.ImageLoader as CoilImageLoader
import coil.request.ImageRequest as CoilRequest
import coil.transform.Transformation as CoilTransformation

/**
 * The app's image loading: requests are described fluently, starting from [with], and then
 * loaded into an ImageView or FLMediaView, or fetched as a bitmap or raw bytes.
 *
 * Decoding, resizing and the memory cache are Coil's; downloads go through one OkHttp client
 * whose HTTP cache is the disk cache, so the raw bytes of a shown image (for saving, or for an
 * article's web view) come from the same cache. Images given as [Image] or [ValidImage] are
 * fetched at the rendition that best fits the target's size.
 */
object ImageLoader {

    /**
     * Subdirectory of the app's cache directory that holds the OkHttp cache, which Coil's
     * downloads and the raw-byte fetches share.
     */
    private const val CACHE_DIR_NAME = "image-cache"

    // 64 MiB
    private const val CACHE_SIZE_BYTES = 67108864L

    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var coilLoader: CoilImageLoader? = null

    /**
     * Built on first use; [with] has recorded the application context by then.
     */
    private val client: OkHttpClient by lazy {
        // Throws IllegalStateException if nothing has called with yet, because the cache directory
        // comes from the context.
        val context = checkNotNull(appContext) { "ImageLoader used before with(context)" }
        // The first access to client builds it, so the cache directory is fixed by whichever
        // context was recorded first.
        OkHttpClient.Builder()
            .cache(Cache(File(context.cacheDir, CACHE_DIR_NAME), CACHE_SIZE_BYTES))
            .build()
    }

    /**
     * Keeps the application context on the first call only, or the given context when it has no
     * application context. Each call still returns a new builder bound to the passed context,
     * which becomes the context of the Coil request.
     */
    @JvmStatic
    fun with(context: Context): ImageRequestBuilder {
        if (appContext == null) {
            appContext = context.applicationContext ?: context
        }
        return ImageRequestBuilder(context)
    }

    @JvmStatic
    fun from(context: Context): ImageRequestBuilder = with(context)

    @JvmStatic
    fun get(context: Context): ImageRequestBuilder = with(context)

    /**
     * Drops decoded images from memory; the disk cache is kept. Does nothing before the first load.
     */
    @JvmStatic
    fun clearMemoryCache() {
        // Reads coilLoader directly instead of calling coil(), so calling this never builds the
        // loader.
        coilLoader?.memoryCache?.clear()
    }

    /**
     * Double-checked creation. An existing loader is returned without locking. Otherwise the check
     * is repeated under the lock, so only one loader is ever built and stored.
     */
    private fun coil(): CoilImageLoader {
        coilLoader?.let { return it }
        return synchronized(this) {
            // The okHttpClient factory only refers to the lazy client, and the DescriptorUrlMapper
            // registered below is what lets an ImageDescriptor be used as request data.
            coilLoader ?: CoilImageLoader.Builder(checkNotNull(appContext) { "ImageLoader used before with(context)" })
                .okHttpClient { client }
                // The OkHttp cache stores the downloads, so Coil keeps no second copy on disk.
                .diskCache(null as DiskCache?)
                .crossfade(true)
                .components { add(DescriptorUrlMapper(), ImageDescriptor::class.java) }
                .build()
                .also { coilLoader = it }
        }
    }

    /**
     * In the "on demand" mobile data mode, images that are not cached wait for a tap.
     */
    private fun isOnDemandMode(): Boolean = FlipboardManager.instance.networkManager.isOnDemandMode()

    /**
     * One image request. The setters change this request and return it, so they can be chained
     * in any order before the request is run by into, fetch and the like. A request can be run
     * more than once (FLMediaView runs an on-demand request again when it is tapped).
     */
    open class ImageRequest internal constructor(val context: Context) {
        /** A URL string, an [ImageDescriptor], a drawable, or null for nothing to load. */
        private var source: Any? = null
        // Focus point copied from a descriptor for FocusedCrop. setSource clears it, so a previous
        // image's focus never applies to a URL or a drawable.
        private var focus: PointF? = null
        // First dominant color of a descriptor. newRequest uses it only as a loading placeholder,
        // and only when no placeholder was set.
        private var dominantColor: Int? = null
        // Only one of placeholderResId and placeholderDrawable is set at a time, because each
        // placeholder setter clears the other. A value of 0 means no resource.
        private var placeholderResId = 0
        private var placeholderDrawable: Drawable? = null
        private var circle = false
        private var crop = false
        // Only one of crop and fitCenter is true at a time, because their setters clear each
        // other; the one called last wins.
        private var fitCenter = false
        // Only changes precision. When no size is set, Coil resolves the size from the view
        // target.
        private var fitToView = false
        // width and height take effect only when both are positive; otherwise the target decides
        // the size.
        private var width = 0
        private var height = 0
        private var bitmapOnly = false
        private var advertisement = false
        // Consulted only by into(FLMediaView), to skip the on-demand cache-only mode.
        private var forced = false

        // A null or blank URL becomes a null source. Coil reports that as
        // NullRequestDataException, which ResultListener turns into a quiet completion that keeps
        // the placeholder.
        fun load(url: String?): ImageRequest = apply {
            setSource(url?.takeIf { it.isNotBlank() })
        }

        /**
         * An image without a usable URL shows its own drawable, if it has one (see
         * Image.createPlaceholder).
         */
        fun load(image: Image?): ImageRequest = apply {
            // For an image without a valid URL, its drawable becomes the data, and focus and
            // dominant color are cleared.
            when {
                image == null -> setSource(null)
                // Going through setDescriptor also picks up the image's focus point and first
                // dominant color.
                image.hasValidUrl() -> setDescriptor(FeedImageDescriptor(image))
                else -> setSource(image.drawable)
            }
        }

        // A null image clears the source, the focus and the color, just as a null URL does.
        fun load(image: ValidImage?): ImageRequest = apply {
            if (image != null) setDescriptor(ValidImageWrapper(image)) else setSource(null)
        }

        fun loadUrl(url: String?): ImageRequest = load(url)

        fun loadImage(image: Image?): ImageRequest = load(image)

        fun loadImage(image: ValidImage?): ImageRequest = load(image)

        fun loadValidImage(image: ValidImage?): ImageRequest = load(image)

        /**
         * Shown while loading, and kept when there is nothing to load or the load fails.
         */
        fun placeholder(resId: Int): ImageRequest = apply {
            // The drawable is cleared because newRequest checks placeholderDrawable before
            // placeholderResId, and a stale drawable would otherwise win.
            placeholderResId = resId
            placeholderDrawable = null
        }

        // Passing null here leaves no placeholder at all, because placeholderResId is reset to 0;
        // newRequest then falls back to the dominant color.
        fun placeholder(drawable: Drawable?): ImageRequest = apply {
            placeholderDrawable = drawable
            placeholderResId = 0
        }

        /**
         * Crops the image to a circle.
         */
        fun circleCrop(): ImageRequest = apply { circle = true }

        fun circle(): ImageRequest = circleCrop()

        fun clipRound(): ImageRequest = circleCrop()

        /**
         * Fills the target and crops the overflow, keeping the image's focus point in view.
         */
        fun centerCrop(): ImageRequest = apply {
            // Clearing fitCenter matters because newRequest applies FILL and then FIT, so FIT
            // would override the crop.
            crop = true
            fitCenter = false
        }

        fun crop(): ImageRequest = centerCrop()

        /**
         * Shows the whole image inside the target.
         */
        fun fitCenter(): ImageRequest = apply {
            // Clearing crop also removes the FocusedCrop transformation that newRequest would
            // otherwise add.
            fitCenter = true
            crop = false
        }

        /**
         * Decodes the image at exactly the target view's size.
         */
        fun fit(): ImageRequest = apply { fitToView = true }

        /**
         * Decodes the image at exactly this size, in pixels.
         */
        fun resize(width: Int, height: Int): ImageRequest = apply {
            // Takes effect only when both values are positive. For example, resize(300, 0) leaves
            // the sizing to the target. In observeBitmap this size is replaced by the size passed
            // there.
            this.width = width
            this.height = height
        }

        /**
         * Delivers a plain software bitmap, which can be read back and drawn anywhere (remote views,
         * notifications), instead of a hardware bitmap or an animation.
         */
        fun asBitmap(): ImageRequest = apply { bitmapOnly = true }

        /**
         * Follows the image's hints: graphics and images marked "nocrop" are shown whole, others
         * are cropped around their focus.
         */
        fun forImage(image: Image?): ImageRequest = apply {
            if (image != null) {
                // A null image leaves the current scaling as it is.
                if (image.noCrop() || image.isGraphic()) fitCenter() else centerCrop()
            }
        }

        /**
         * Ad creatives are shown whole and are not written to the disk cache.
         */
        fun forAdvertisement(): ImageRequest = apply {
            // newRequest turns this flag into a Cache-Control: no-store request header. fitCenter
            // also clears any earlier crop.
            advertisement = true
            fitCenter()
        }

        /**
         * Loads even in the "on demand" data mode, as after the user tapped to load.
         */
        fun forceLoad(): ImageRequest = apply { forced = true }

        /**
         * Shows the image in the view. The returned stream emits the shown drawable and completes,
         * or fails with the load error; the load runs whether or not it is subscribed.
         */
        fun into(imageView: ImageView): Observable<Drawable> {
            // An AsyncSubject emits only its last value and only once it completes, so a
            // subscriber that arrives late still gets the drawable.
            val result = AsyncSubject.create<Drawable>()
            // Enqueued right away, so the load starts before anyone subscribes. Coil binds the
            // request to the ImageView target.
            coil().enqueue(newRequest().target(imageView).listener(ResultListener(result, null)).build())
            // hide() stops callers from casting the stream back to the subject and pushing their
            // own values into it.
            return result.hide()
        }

        /**
         * Shows the image in the media view, with its spinner while nothing is shown yet. The view
         * is given the image's size first, so it can keep the aspect ratio before the image
         * arrives. In the "on demand" data mode only a cached image is shown; otherwise the view
         * offers a tap to load this request.
         */
        fun into(mediaView: FLMediaView): Observable<Drawable> {
            val result = AsyncSubject.create<Drawable>()
            // Only descriptor sources carry original dimensions; URL and drawable sources skip the
            // pre-sizing.
            val descriptor = source as? ImageDescriptor
            // Both dimensions must be positive. For example, 0 × 400 leaves the view's current
            // size unchanged.
            if (descriptor != null && descriptor.originalWidth() > 0 && descriptor.originalHeight() > 0) {
                mediaView.setImageSize(descriptor.originalWidth(), descriptor.originalHeight())
                mediaView.requestLayout()
            }
            // forceLoad turns off the cache-only mode for this request.
            val onDemand = !forced && isOnDemandMode()
            val builder = newRequest().target(MediaViewTarget(mediaView))
            if (onDemand) {
                // With the network disabled, only the memory or disk cache can satisfy the load,
                // and a miss arrives in ResultListener.onError.
                builder.networkCachePolicy(CachePolicy.DISABLED)
            }
            // Hands this same request to the view. Since a request can run more than once, the
            // view can run it again when it is tapped.
            val onCacheMiss: (() -> Unit)? = if (onDemand) {
                { mediaView.setOnDemandImageUrl(this) }
            } else {
                null
            }
            // In the cache-only case the listener completes the stream without a value instead of
            // failing it.
            coil().enqueue(builder.listener(ResultListener(result, onCacheMiss)).build())
            return result.hide()
        }

        fun intoMediaView(mediaView: FLMediaView): Observable<Drawable> = into(mediaView)

        fun display(mediaView: FLMediaView): Observable<Drawable> = into(mediaView)

        fun displayIn(mediaView: FLMediaView): Observable<Drawable> = into(mediaView)

        /**
         * Loads the image as a bitmap of at most about this size, on subscription. Emits once and
         * completes, or fails with the load error.
         */
        fun observeBitmap(width: Int, height: Int): Observable<Bitmap> = Observable.create { emitter ->
            val request = newRequest()
                .size(width, height)
                .allowHardware(false)
                .listener(
                    onError = { _, error -> emitter.tryOnError(error.throwable) },
                    onSuccess = { _, success ->
                        emitter.onNext(toBitmap(success.drawable))
                        emitter.onComplete()
                    }
                )
                .build()
            // Hardware bitmaps are turned off above so that toBitmap can return readable pixels.
            // The explicit size replaces any resize set on the request.
            val disposable = coil().enqueue(request)
            // Disposing the subscription cancels the Coil request, so a disposed stream delivers
            // nothing.
            emitter.setCancellable { disposable.dispose() }
        }

        fun fetchBitmap(width: Int, height: Int): Observable<Bitmap> = observeBitmap(width, height)

        fun fetch(width: Int, height: Int): Observable<Bitmap> = observeBitmap(width, height)

        /**
         * True when the rendition that fits this size is in the disk cache, so loading it needs no
         * download.
         */
        fun isCached(width: Int, height: Int): Boolean {
            // A source that is null or a drawable counts as not cached.
            val url = resolveUrl(width, height) ?: return false
            // Checks the same OkHttp cache that the loads and fetchBytes write to.
            return HttpResponseCache.hasInCache(url, client)
        }

        /**
         * Downloads and decodes the image into the caches without showing it.
         */
        fun prefetch() {
            // Without a target or a resize, Coil's size stays undefined, so DescriptorUrlMapper
            // falls back to the largest rendition. The result is only cached, not delivered
            // anywhere.
            coil().enqueue(newRequest().build())
        }

        /**
         * The raw response of the largest rendition, opened on an IO thread; the caller reads and
         * closes the body.
         */
        fun asObservable(): Observable<ResponseBody> {
            // A size of 0 × 0 makes resolveUrl pick the largest rendition; a string source is used
            // as it is.
            val url = resolveUrl(0, 0)
                ?: return Observable.error(IllegalStateException("No image URL to load"))
            return HttpResponseCache.fetchResponseAsync(url, client)
        }

        /**
         * The encoded bytes of the largest rendition and their type, from the cache or the network;
         * null when they cannot be had. Blocks, so it must not run on the main thread.
         */
        fun fetchBytes(): Pair<ByteArray, MediaType?>? {
            // Uses the shared client, so a response already in the HTTP cache is served without a
            // network request.
            val url = resolveUrl(0, 0) ?: return null
            return try {
                // execute() blocks the calling thread, and use closes the response on every path,
                // including the null returns.
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    val body = response.body
                    // A non-2xx status and a missing body both give null instead of an exception.
                    if (!response.isSuccessful || body == null) {
                        null
                    } else {
                        val bytes = body.bytes()
                        // An empty body also counts as unavailable, so callers never get zero
                        // bytes.
                        if (bytes.isEmpty()) null else Pair(bytes, body.contentType())
                    }
                }
            } catch (e: IOException) {
                // Covers network failures and cancelled calls. The log entry is written only when
                // the internal log is enabled.
                FlipLog.internalLog.takeIf { it.isEnabled }?.d("fetchBytes failed for url: $url", e)
                null
            } catch (e: IllegalArgumentException) {
                // OkHttp's Request.Builder.url throws IllegalArgumentException for a malformed
                // URL, so a bad string source gives null here.
                FlipLog.internalLog.takeIf { it.isEnabled }?.d("fetchBytes failed for url: $url", e)
                null
            }
        }

        // Clearing focus and color stops a previous descriptor's values from being applied to a
        // plain URL or a drawable.
        private fun setSource(source: Any?) {
            this.source = source
            focus = null
            dominantColor = null
        }

        private fun setDescriptor(descriptor: ImageDescriptor) {
            source = descriptor
            focus = descriptor.focus()
            // firstOrNull gives null both when there are no colors and when the list is empty, so
            // no color placeholder is used in either case.
            dominantColor = descriptor.dominantColors()?.firstOrNull()
        }

        /**
         * The URL to download for a target of this size; with no size, the largest rendition.
         */
        private fun resolveUrl(width: Int, height: Int): String? {
            // Only strings and descriptors give a URL; a drawable source gives null.
            return when (val s = source) {
                is String -> s
                is ImageDescriptor -> if (width > 0 && height > 0) s.bestFitUrl(width, height) else s.largestAvailableUrl()
                else -> null
            }
        }

        // Builds a fresh Coil builder from the current fields on every call, so a request that
        // runs again picks up any settings changed in between.
        private fun newRequest(): CoilRequest.Builder {
            // A descriptor is passed as it is; the registered DescriptorUrlMapper turns it into a
            // URL once the size is known.
            val builder = CoilRequest.Builder(context).data(source)

            val drawable = placeholderDrawable
            val resId = placeholderResId
            val color = dominantColor
            // Precedence is drawable, then resource, then dominant color. The color is only a
            // loading placeholder; it sets no error or fallback image.
            when {
                // The same placeholder is used while loading, on failure (error) and when the data
                // is null (fallback).
                drawable != null -> builder.placeholder(drawable).error(drawable).fallback(drawable)
                resId != 0 -> builder.placeholder(resId).error(resId).fallback(resId)
                // Without a placeholder, the image's main color stands in while it loads.
                color != null -> builder.placeholder(ColorDrawable(color))
            }

            if (crop) builder.scale(Scale.FILL)
            if (fitCenter) builder.scale(Scale.FIT)
            // An explicit size wins over fit. EXACT makes Coil decode to that size instead of
            // reusing a larger cached result.
            if (width > 0 && height > 0) {
                builder.size(width, height).precision(Precision.EXACT)
            } else if (fitToView) {
                builder.precision(Precision.EXACT)
            }

            // The focused crop is added before the circle, so the circle is cut from the already
            // cropped image.
            val transformations = mutableListOf<CoilTransformation>()
            // When the descriptor gave no focus, the crop uses PointF(0.5f, 0.5f).
            if (crop) transformations.add(FocusedCrop(focus ?: PointF(0.5f, 0.5f)))
            if (circle) transformations.add(CircleCropTransformation())
            if (transformations.isNotEmpty()) builder.transformations(transformations)

            // Software bitmaps only, so the pixels can be read back or drawn outside
            // hardware-accelerated views.
            if (bitmapOnly) builder.allowHardware(false)
            // OkHttp does not store a response to a request that carries Cache-Control: no-store.
            if (advertisement) builder.setHeader("Cache-Control", "no-store")
            return builder
        }
    }

    /**
     * What [with] returns: a new request, which can be configured directly or started afresh with
     * [request] or [prepare].
     */
    class ImageRequestBuilder internal constructor(context: Context) : ImageRequest(context) {
        /**
         * Starts over with default settings; nothing configured on this builder carries over.
         */
        fun request(): ImageRequest = ImageRequest(context)

        /**
         * Same as request(): a new request with default settings.
         */
        fun prepare(): ImageRequest = ImageRequest(context)
    }

    /**
     * Picks the rendition of an [ImageDescriptor] that fits the size Coil resolved for the target.
     */
    private class DescriptorUrlMapper : Mapper<ImageDescriptor, String> {
        /**
         * Coil calls this after it has resolved the target size, which is why the rendition can
         * fit the real view.
         */
        override fun map(data: ImageDescriptor, options: Options): String? {
            // An undefined dimension becomes 0. If either side is 0, the largest rendition is
            // used; for example, 300 × 0 gives largestAvailableUrl.
            val width = options.size.width.pxOrElse { 0 }
            val height = options.size.height.pxOrElse { 0 }
            return if (width > 0 && height > 0) data.bestFitUrl(width, height) else data.largestAvailableUrl()
        }
    }

    /**
     * Runs [FocusedCropTransformation] at the size Coil resolved for the target.
     */
    private class FocusedCrop(private val focus: PointF) : CoilTransformation {
        /**
         * Includes the focus, so crops of the same image around different focus points get
         * separate memory cache entries.
         */
        override val cacheKey: String = "focused-crop-${focus.x},${focus.y}"

        override suspend fun transform(input: Bitmap, size: Size): Bitmap {
            // An undefined dimension falls back to the input's own size on that side.
            val width = size.width.pxOrElse { input.width }
            val height = size.height.pxOrElse { input.height }
            return FocusedCropTransformation(width, height, focus).transform(input)
        }
    }

    /**
     * Shows placeholder and result in an FLMediaView; its spinner runs while it shows nothing.
     */
    private class MediaViewTarget(override val view: FLMediaView) : ViewTarget<FLMediaView> {
        /**
         * A null placeholder leaves the view empty, and progress 0 shows the spinner.
         */
        override fun onStart(placeholder: Drawable?) {
            view.setDrawable(placeholder)
            if (placeholder == null) {
                view.setDownloadProgress(0f)
            }
        }

        override fun onSuccess(result: Drawable) {
            // Progress 1 stops the spinner.
            view.setDrawable(result)
            view.setDownloadProgress(1f)
        }

        override fun onError(error: Drawable?) {
            // A null error drawable keeps whatever the view already shows, such as the placeholder
            // or the dominant color; progress still goes to 1.
            if (error != null) {
                view.setDrawable(error)
            }
            view.setDownloadProgress(1f)
        }

        /**
         * Equality follows the wrapped view, so two targets for the same FLMediaView count as the
         * same target.
         */
        override fun equals(other: Any?): Boolean = other is MediaViewTarget && other.view == view

        override fun hashCode(): Int = view.hashCode()
    }

    /**
     * Passes the outcome of a view load to the stream returned by into. A failed load that was
     * only allowed to read the cache ends the stream quietly and runs [onCacheMiss] instead.
     */
    private class ResultListener(
        private val subject: AsyncSubject<Drawable>,
        private val onCacheMiss: (() -> Unit)?
    ) : CoilRequest.Listener {
        override fun onSuccess(request: CoilRequest, result: SuccessResult) {
            // An AsyncSubject emits its value only on completion, so both calls are needed to
            // deliver the drawable.
            subject.onNext(result.drawable)
            subject.onComplete()
        }

        override fun onError(request: CoilRequest, result: ErrorResult) {
            // onCacheMiss is checked first, so an on-demand request takes this path for any error,
            // and its stream never fails.
            val cacheMiss = onCacheMiss
            if (cacheMiss != null) {
                cacheMiss()
                subject.onComplete()
            } else if (result.throwable is NullRequestDataException) {
                // Nothing to load: the placeholder stays, and that is no error.
                subject.onComplete()
            } else {
                // Any other failure reaches subscribers as onError with Coil's throwable.
                subject.onError(result.throwable)
            }
        }

        override fun onCancel(request: CoilRequest) {
            // A cancelled load, for example when the view is given another request, completes
            // without a value.
            subject.onComplete()
        }
    }

    /**
     * Returns a BitmapDrawable's own bitmap. Any other drawable is drawn onto a new ARGB_8888
     * bitmap at its intrinsic size.
     */
    private fun toBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable && drawable.bitmap != null) {
            return drawable.bitmap
        }
        // A drawable without an intrinsic size reports -1 (a ColorDrawable does), and is then
        // drawn into a 1 × 1 bitmap.
        val width = drawable.intrinsicWidth.takeIf { it > 0 } ?: 1
        val height = drawable.intrinsicHeight.takeIf { it > 0 } ?: 1
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The bounds must be set before draw; with empty bounds the drawable draws nothing.
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        return bitmap
    }
}
