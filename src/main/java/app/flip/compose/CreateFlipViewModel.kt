/*
 * Drives a multi-step flow for flipping content into a magazine. The `step` flow moves between
 * magazine selection, content selection, URL entry and caption, and `uploadStatus` holds the
 * chosen content as a `FlipSource` that the UI observes. Content arrives in one of three ways. An
 * image is resized with Coil, written to a scratch file and uploaded to a reserved URL. A website
 * URL becomes article metadata or just its domain. An existing item is handed to a continuation.
 * `publish` raises `submitting` and passes the current source, magazine and caption to a
 * continuation on the IO dispatcher, while a block of thin wrappers exposes these operations under
 * other names.
 */
package app.flip.compose

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.ImageResult
import coil.size.Scale
import com.flipboard.data.models.Magazine
import com.flipboard.networking.flap.data.FlipResult
import app.math.RxUtils
import features.FeatureFlags
import flap.FlapService
import flipboard.core.R
import flipboard.io.MagazineCache
import flipboard.model.FeedItem
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import logging.CrashLogger
import app.feed.data.MentionTracker
import flap.results.ApiResult
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import app.serialization.json as appJson
import ads.reporting.SectionUsageEvents
import user.UserInfoProvider
import user.UserRepository
import util.ColorPicker
import util.DateConverter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * User state is read through lambdas at call time, so `isCurrentUserEmailVerified` is asked again
 * on every `canSend` check. A user refreshed by `syncUser` can therefore change which magazines
 * are accepted without rebuilding this object.
 */
class CreateFlipViewModel(
    internal val flapService: FlapService,
    private val flipComposeProvider: ServiceUrlProvider,
    val currentUserName: () -> String?,
    val getAvatarUrl: (String) -> String?,
    val userRepository: UserRepository,
    val getEmailCurrentUser: () -> String?,
    val isCurrentUserEmailVerified: () -> Boolean,
    internal val userInfoProvider: UserInfoProvider,
    internal val crashLogger: CrashLogger
) : ViewModel() {

    /**
     * Target of the latest camera capture. `createImageUri` only returns a Uri and does not store
     * it, so callers keep it through `setPendingCameraUri`. `clear` and `onCameraCancelled` reset
     * it to null.
     */
    var imageUri: Uri? = null

    var section: Section? = null
    /**
     * When set, `trackPublishSuccess` sends a section flip event built from this item instead of
     * the generic flip event.
     */
    private var feedItem: FeedItem? = null

    /**
     * Starts on the magazine picker. `back()` maps every step to its predecessor or closes the
     * flow.
     */
    val step: MutableStateFlow<CreateFlipStep> = MutableStateFlow(CreateFlipStep.SelectMagazines)
    /**
     * Raised synchronously by `publish`. While it is true, `back()` refuses to move and
     * `enabled()` no longer takes its `UrlSource` shortcut.
     */
    val submitting: MutableStateFlow<Boolean> = MutableStateFlow(false)
    /**
     * `BlankSource` until content is chosen. It is `CancelSource` while an image is being uploaded
     * and `EmptySource` while URL metadata loads; both block or change what `enabled()` allows.
     */
    val uploadStatus: MutableStateFlow<FlipSource> = MutableStateFlow(FlipSource.BlankSource)

    private var fromShare: Boolean = false

    private var referrer: String? = null

    /**
     * `targetServiceUrl` and `targetServiceName` read this, so `setTargetServiceId` must run first
     * or Kotlin throws `UninitializedPropertyAccessException`.
     */
    lateinit var targetServiceId: String

    /**
     * Sent as `nav_from` in both kinds of flip usage event; it stays "unknown" unless `setNavFrom`
     * is called.
     */
    var navFrom: String = "unknown"

    /**
     * Set by `startStatusFlow`. When it is true, `back()` on `SelectContent` closes the flow
     * instead of returning to the picker.
     */
    var contentSelected by mutableStateOf(false)
    var saving by mutableStateOf(false)
    /**
     * Raised when a picked magazine needs a verified email the user lacks; it also backs
     * `isResendEmailDialogShown`.
     */
    var changeAccount by mutableStateOf(false)

    fun hasCameraFeature(context: android.content.Context): Boolean {
        // `FEATURE_CAMERA_ANY` is true for a front, back or external camera, so a device with only
        // a front camera still counts.
        return context.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY)
    }

    private fun canSend(magazine: Magazine): Boolean {
        // Only exchange magazines need a verified email. A non-exchange magazine passes even for
        // an unverified user.
        return (!magazine.isExchange || isCurrentUserEmailVerified())
    }

    fun send(magazine: Magazine): Boolean {
        return canSend(magazine)
    }

    /**
     * An observed `UrlSource` enables posting whenever nothing is submitting, even with a blank
     * caption. In every other case the caption must be non-blank and the source must be neither
     * `AbstractSource` nor `CancelSource`. For example, with no submit running, a blank caption
     * and a source that is not a `UrlSource`, the result is false.
     */
    fun enabled(mentionsString: MentionTracker): Boolean {
        val isBlank = mentionsString.text.isBlank()
        val isSubmitting = submitting.value
        val isUrlSource = uploadStatus.value is FlipSource.UrlSource
        return if (isSubmitting || !isUrlSource) {
            val isAbstractSource = uploadStatus.value is FlipSource.AbstractSource
            if (isBlank || isAbstractSource || uploadStatus.value is FlipSource.CancelSource) {
                false
            } else {
                true
            }
        } else {
            true
        }
    }

    fun clear() {
        // Both resets run inside the IO coroutine, so `imageUri` and the `BlankSource` emission
        // happen after this call returns.
        viewModelScope.launch(Dispatchers.IO) {
            imageUri = null
            uploadStatus.emit(FlipSource.BlankSource)
        }
    }

    private fun request(context: android.content.Context, imageUri: Uri): ImageRequest {
        // `size(1024)` with `Scale.FIT` decodes the image to fit within 1024 by 1024, keeping its
        // aspect ratio, so a 4000×3000 photo comes back about 1024×768.
        val imageRequest = ImageRequest.Builder(context)
            .data(imageUri)
            .size(1024)
            .scale(Scale.FIT)
            .build()
        return imageRequest
    }

    /**
     * Returns null when external storage is unavailable or the temp file cannot be created.
     * Otherwise it returns a `FileProvider` Uri, so another app, such as the camera, can write
     * into this app's pictures directory.
     */
    fun createImageUri(context: android.content.Context): Uri? {
        var uri: Uri? = null
        val file = context.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)
        if (file != null) {
            // Remove images left over from earlier captures
            val filesArray = file.listFiles { fileInstance, filename ->
                filename.startsWith("temp_image_")
            }
            if (filesArray != null) {
                for (f in filesArray) {
                    f.delete()
                }
            }
            // Millisecond precision plus the random suffix that `createTempFile` adds keeps names
            // from repeating between captures.
            val timestamp = java.text.SimpleDateFormat("yyyyMMdd_HHmmssSSS", java.util.Locale.US).format(java.util.Date())
            var file2 = null as File?
            try {
                file2 = File.createTempFile("temp_image_${timestamp}_", ".jpg", file)
            } catch (error: IOException) {
            }
            val outFile = file2
            if (outFile != null) {
                outFile.deleteOnExit()
                uri = FileProvider.getUriForFile(context, context.resources.getString(R.string.share_file_provider_authorities), outFile)
            }
        }
        return uri
    }

    fun shareItem(
        url: String,
        itemThumbnail: String?,
        itemTitle: String?,
        flipAttributionAvatar: String?,
        flipAttributionName: String?,
        itemAttributionName: String?,
        itemType: String?,
        itemText: String?,
        itemSocialId: String?,
        service: String?,
        dateCreated: Long,
    ) {

        // An item is generic only when its type is "status" or "image" and its service is not
        // "twitter". For example, an "image" from "twitter" is not generic.
        val contentTypeMatch = itemType == "status" || itemType == "image"
        val isGeneric: Boolean =  contentTypeMatch && service != "twitter"
        // A non-generic item without a title is resolved like a typed-in website, so its metadata
        // is fetched from the URL. An empty url skips this and goes to the continuation, as does
        // every generic item.
        if (!isGeneric && itemTitle == null && url.isNotEmpty()) {
            setUploadSourceWebsite(url)
            return
        }
        else {
            viewModelScope.launch(
                Dispatchers.IO,
                block = ExistingArticleSelectedContinuation(
                    isGeneric,
                    this,
                    itemType,
                    url,
                    itemText,
                    flipAttributionName,
                    itemAttributionName,
                    flipAttributionAvatar,
                    itemSocialId,
                    dateCreated,
                    itemThumbnail,
                    itemTitle
                )
            )
        }
    }

    fun targetServiceUrl(): String {
        // Yields an empty string when the provider has no URL for the service.
        return flipComposeProvider.serviceUrlFor(targetServiceId).orEmpty()
    }

    /** Steps back one screen; returns true when the flow itself should be closed. */
    fun back(): Boolean {
        if (submitting.value) {
            return false
        }
        val step = this.step
        // `AddCaption` returns to the magazine picker rather than to the content step, matching
        // `submitCaption`.
        val nextStep = when (step.value) {
            CreateFlipStep.SelectMagazines -> return true
            CreateFlipStep.SelectContent -> {
                // Content preset through `startStatusFlow` has no picker behind it to return to,
                // so the flow closes.
                if (contentSelected) {
                    return true
                }
                CreateFlipStep.SelectMagazines
            }
            CreateFlipStep.SelectUrl -> CreateFlipStep.SelectContent
            CreateFlipStep.AddCaption -> CreateFlipStep.SelectMagazines
        }
        step.value = nextStep
        return false
    }

    fun magazineSelected(magazine: Magazine) {
        // Only raises the verification dialog; the step is left unchanged, unlike
        // `selectMagazine`.
        if (!canSend(magazine)) {
            changeAccount = true
        }
    }

    fun showCaption() {
        step.value = CreateFlipStep.AddCaption
    }

    fun showMagazines() {
        step.value = CreateFlipStep.SelectMagazines
    }

    fun showUrl() {
        step.value = CreateFlipStep.SelectUrl
    }

    internal fun trackPublishSuccess(magazine: Magazine, hasCaption: Boolean, mentionsSize: Int) {
        // Records the cache update, marks the user dirty and refreshes the magazine's section feed
        // before logging. The refresh passes "refresh" as the update mode only when the feature
        // flag is on.
        MagazineCache.recordUpdate(magazine.magazineTarget)
        FlipboardManager.instance.user.setDirty(true)
        val magazineSection = FlipboardManager.instance.user.findSectionById(magazine.remoteId)
        if (magazineSection != null) {
            FeedUpdater.update(magazineSection, false, if (FeatureFlags.feedUpdateMode()) "refresh" else null)
        }
        val item = feedItem
        // A reflipped item gets the detailed section event and returns early, so the generic event
        // is sent only for flips with no `feedItem`.
        if (item != null) {
            SectionUsageEvents.buildFlipEvent(magazine, navFromItemPromoted, referrer, section, item, navFrom, hasCaption, mentionsSize).submit(true)
            return
        }
        // The generic event records whether the magazine is private or public and how many
        // magazines the user has.
        UsageEvent.create(UsageEvent.EventAction.flip, UsageEvent.EventCategory.item)
            .set(
                UsageEvent.CommonEventData.type,
                if (magazine.isPrivate) UsageEvent.EventDataType.private_mag else UsageEvent.EventDataType.public_mag
            )
            .set(UsageEvent.CommonEventData.number_items, FlipboardManager.instance.user.magazines.size)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit(true)
    }

    fun publish(
        selectedMagazine: Magazine?,
        inputMentionsString: MentionTracker,
        onComplete: (String?, Throwable?) -> Unit
    ) {
        // Raised before the coroutine starts, so `enabled()` and `back()` see the submit at once.
        // The source is captured now, so later emissions cannot change what is sent.
        submitting.value = true
        val status = uploadStatus.value
        viewModelScope.launch(
            Dispatchers.IO,
            block = SubmitContentContinuation(inputMentionsString, this, status, selectedMagazine, onComplete)
        )
    }

    // Members ItemFlipPresenter drives the flow through; most hand on to the ones above.

    /** Where the camera writes the next capture; kept here because TakePicture only reports success. */
    val pendingCameraUri: Uri? get() = imageUri

    fun setPendingCameraUri(uri: Uri?) {
        imageUri = uri
    }

    /** A cancelled capture wrote nothing, so its target is dropped. */
    fun onCameraCancelled() {
        imageUri = null
    }

    fun createCameraUri(context: Context): Uri? = createImageUri(context)

    /**
     * `enableProcessDelay` becomes `shouldShowUploadingState`, which adds a two-second pause while
     * `CancelSource` is shown.
     */
    fun loadImage(context: Context, imageUri: Uri, enableProcessDelay: Boolean, onComplete: (Throwable?) -> Unit) =
        uploadImage(context, imageUri, enableProcessDelay, onComplete)

    val targetSection: Section? get() = section

    fun setTargetSection(section: Section?) = setSection(section)

    fun setReflipItem(feedItem: FeedItem?) = setFeedItem(feedItem)

    @JvmName("setNavFromValue")
    fun setNavFrom(navFrom: String) {
        this.navFrom = navFrom
    }

    /** Whether the item being flipped was shown as a promoted item where the flip started. */
    var navFromItemPromoted: Boolean = false
        private set

    fun setNavFromItemPromoted(promoted: Boolean) {
        navFromItemPromoted = promoted
    }

    fun setReferUrl(referUrl: String?) = setReferrer(referUrl)

    /** A flip opened from a link or a share into the app counts as coming from a share. */
    fun setFromDeepLink(fromDeepLink: Boolean) = setFromShare(fromDeepLink)

    @JvmName("assignTargetServiceId")
    fun setTargetServiceId(serviceId: String) {
        targetServiceId = serviceId
    }

    val targetServiceName: String?
        get() = FlipboardManager.instance.getConfigService(targetServiceId).getName()

    /**
     * `itemId` is passed as the url argument of `shareItem`, so it is what a title-less,
     * non-generic item is fetched as.
     */
    fun loadItem(
        itemId: String,
        itemThumbnail: String?,
        itemTitle: String?,
        flipAttributionAvatar: String?,
        flipAttributionName: String?,
        itemAttributionName: String?,
        itemType: String?,
        itemText: String?,
        itemSocialId: String?,
        itemService: String?,
        itemDateCreated: Long,
    ) = shareItem(
        itemId, itemThumbnail, itemTitle, flipAttributionAvatar, flipAttributionName, itemAttributionName,
        itemType, itemText, itemSocialId, itemService, itemDateCreated
    )

    /** The magazine is already chosen, so the flow opens on the content step. */
    fun skipMagazineSelection() = startStatusFlow()

    /** The resend-email dialog shows while a magazine that needs a verified email was picked. */
    val isResendEmailDialogShown: Boolean get() = changeAccount

    fun setResendEmailDialogShown(shown: Boolean) {
        changeAccount = shown
    }

    fun resendVerificationEmail() = resendVerification()

    val itemState: MutableStateFlow<FlipSource> get() = uploadStatus

    val loading: MutableStateFlow<Boolean> get() = submitting

    /** Set while the flip runs inside onboarding, where the content step is shown but not editable. */
    var isOnboarding: Boolean = false

    /** Whether the caption step may be shown stacked over the content step. */
    var isFlipPostWhitelisted: Boolean = true

    fun canPost(caption: MentionTracker): Boolean = enabled(caption)

    fun canPostImage(context: Context): Boolean = hasCameraFeature(context)

    fun titleProvider(): String = currentUserName() ?: ""

    fun serviceTitleProvider(serviceId: String): String? = getAvatarUrl(serviceId)

    /** The magazine picked in the picker, flipped into when the content step is done. */
    private var pickedMagazine: Magazine? = null

    /** Content that is already chosen is flipped as soon as a magazine that can take it is picked. */
    fun shouldFlipImmediately(magazine: Magazine): Boolean =
        uploadStatus.value is FlipSource.UrlSource && canSend(magazine)

    fun selectMagazine(magazine: Magazine) {
        // An unsendable magazine only raises the dialog. Only a sendable one is remembered and
        // moves the flow to the content step.
        magazineSelected(magazine)
        if (canSend(magazine)) {
            pickedMagazine = magazine
            step.value = CreateFlipStep.SelectContent
        }
    }

    /**
     * An explicit magazine wins over the picked one. If both are null, null is handed to the
     * submit continuation.
     */
    fun flip(magazine: Magazine?, caption: MentionTracker, onComplete: (String?, Throwable?) -> Unit) =
        publish(magazine ?: pickedMagazine, caption, onComplete)

    fun showCaptionStep() = showCaption()

    /** The caption is written on its own step, which returns to the magazine picker. */
    fun submitCaption() = showMagazines()

    fun navigateBack(): Boolean = back()

    /** Nothing is mid-save once the screen pauses; a flip still submitting keeps its flag. */
    fun saveState() {
        saving = submitting.value
    }

    fun setUploadSourceUrl(url: String) {
        // The metadata fetch runs in the background while the step changes at once, so the content
        // step first sees `EmptySource`.
        setUploadSourceWebsite(url)
        step.value = CreateFlipStep.SelectContent
    }

    fun resendVerification() {
        // Runs on the scope's default dispatcher; the result of the call is ignored.
        viewModelScope.launch {
            flapService.resendVerification()
        }
    }

    @JvmName("setSectionValue")
    fun setSection(section: Section?) {
        this.section = section
    }

    fun setFromShare(fromShare: Boolean) {
        this.fromShare = fromShare
    }

    fun setReferrer(referrer: String?) {
        this.referrer = referrer
    }

    fun setFeedItem(feedItem: FeedItem?) {
        this.feedItem = feedItem
    }

    fun startStatusFlow() {
        contentSelected = true
        step.value = CreateFlipStep.SelectContent
    }

    fun syncUser() {
        viewModelScope.launch {
            // The user is refreshed only while the email is still unverified, which is what lets
            // `canSend` start accepting exchange magazines.
            if (!isCurrentUserEmailVerified()) {
                userRepository.refreshUser()
            }
        }
    }

    fun uploadImage(
        context: Context,
        imageUri: Uri,
        shouldShowUploadingState: Boolean,
        onComplete: (Throwable?) -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            // `CancelSource` disables posting through `enabled()` for the whole upload.
            uploadStatus.emit(FlipSource.CancelSource)
            if (shouldShowUploadingState) {
                delay(2_000)
            }
            try {
                val resizeResult = resizeImage(context, imageUri)
                val imageFile = resizeResult.imageFile
                val mimeType = resizeResult.mimeType
                val drawable = resizeResult.drawable
                var uploaded = false
                // The upload is attempted only when resizing produced a file, a MIME type and a
                // drawable, and a non-empty URL was reserved. A miss at any stage ends in
                // `NoImageErrorContinuation` on the main dispatcher.
                if (imageFile != null && mimeType != null && drawable != null) {
                    val reservedUrl = reserveUrl()
                    if (!reservedUrl.isNullOrEmpty()) {
                        // The drawable's intrinsic size is that of the decoded, resized image, not
                        // of the original file.
                        val uploadedImageRef = uploadImageFile(imageFile, mimeType, drawable.intrinsicWidth, drawable.intrinsicHeight, reservedUrl)
                        if (uploadedImageRef != null) {
                            // The source keeps both the server's image reference and the local
                            // drawable for preview.
                            uploadStatus.emit(FlipSource.DrawableSource(uploadedImageRef, drawable))
                            uploaded = true
                        }
                    }
                }
                if (!uploaded) {
                    launch(Dispatchers.Main, block = NoImageErrorContinuation(onComplete, this@CreateFlipViewModel))
                }
            } catch (error: Throwable) {
                // Exceptions from resizing, including a failed retry, and from the network calls
                // are reported through `UploadFailureContinuation` on the main dispatcher.
                launch(Dispatchers.Main, block = UploadFailureContinuation(onComplete, error, this@CreateFlipViewModel))
            }
        }
    }

    fun setUploadSourceWebsite(url: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // `EmptySource` marks the fetch as in progress until an article or domain source
            // replaces it.
            uploadStatus.emit(FlipSource.EmptySource)
            var urlSuccessful = false
            val flapResult = flapService.fetchUrlMetadata(url)
            if (flapResult is ApiResult.Success) {
                val flipusResult = flapResult.value
                val flusKey = flipusResult.flusResult?.key
                if (flusKey != null) {
                    val flusIsOk = flipusResult.flusResult?.isOk == true
                    // Article data is used only when the result has a key, reports ok, and its
                    // data map holds an entry under that key.
                    if (flusIsOk && flipusResult.data?.containsKey(flusKey) == true) {
                        val urlElement = flipusResult.data?.getValue(flusKey)
                        if (urlElement != null) {
                            val urlParsed = try {
                                appJson.decodeFromJsonElement(FlipResult.serializer(), urlElement)
                            } catch (parseError: SerializationException) {
                                // A decode failure is logged with the raw element and then falls
                                // through to the domain fallback.
                                crashLogger.log(parseError, urlElement.toString())
                                null
                            }
                            val title = urlParsed?.title
                            // A missing or blank title counts as no metadata, so the domain
                            // fallback is used.
                            if (urlParsed != null && title != null && !title.isBlank()) {
                                urlSuccessful = true
                                val descriptionStr = urlParsed.description?.let { RxUtils.normalizeUrl(it) }
                                val authorStr = urlParsed.author?.let { RxUtils.normalizeUrl(it) }
                                val publisherStr = urlParsed.publisherName?.let { RxUtils.normalizeUrl(it) }
                                val publisherAvatarStr = urlParsed.publisherAvatar?.let { RxUtils.normalizeUrl(it) }
                                val articleUrlStr = urlParsed.articleUrl?.let { RxUtils.normalizeUrl(it) }
                                val publishTimeMs = DateConverter.toMillis(urlParsed.date?.millis)
                                // Only the first image of the result is used as the preview.
                                val imageUrl = urlParsed.images?.firstOrNull()?.image?.url
                                // The article URL returned by the service wins; the requested url
                                // is used only when it is absent.
                                uploadStatus.emit(FlipSource.ArticleSource(articleUrlStr ?: url, title, descriptionStr, authorStr, imageUrl, publisherStr, publisherAvatarStr, publishTimeMs))
                            }
                        }
                    }
                }
                if (!urlSuccessful) {
                    val urlHost = url.toHttpUrlOrNull()?.topPrivateDomain()
                    uploadStatus.emit(FlipSource.DomainSource(if (urlHost != null) urlHost else "URL"))
                }
            } else if (flapResult is ApiResult.Failure) {
                val failureUrl = url.toHttpUrlOrNull()?.topPrivateDomain()
                uploadStatus.emit(FlipSource.DomainSource(if (failureUrl != null) failureUrl else "URL"))
            }
        }
    }

    /**
     * Returns null on a network failure or on a result not marked successful. `uploadImage` treats
     * null or empty as no upload.
     */
    internal suspend fun reserveUrl(): String? {
        val flapResult = flapService.reserveUrl()
        return when (flapResult) {
            is ApiResult.Failure -> null
            is ApiResult.Success -> {
                val stringResult = flapResult.value
                if (stringResult.isSuccess) {
                    stringResult.result
                } else {
                    null
                }
            }
        }
    }

    /**
     * Produces a file, MIME type and drawable for the upload. A plain bitmap is re-encoded as JPEG
     * at quality 100. A Coil `ScaleDrawable` or any other drawable keeps the source bytes, with
     * the extension taken from the MIME type or "tmp". An all-null result means no image.
     */
    private suspend fun resizeImage(context: Context, imageUri: Uri): ResizeImageResult {
        // A cancelled load is retried once after a pause; any other failure leaves no image
        val imageResult: ImageResult? = try {
            ImageLoader.Builder(context)
                .components { ColorPicker.addComponents(this) }
                .build()
                .execute(request(context, imageUri))
        } catch (loadError: Throwable) {
            // Coroutine cancellation surfaces as `java.util.concurrent.CancellationException` on
            // the JVM, which is what this check matches. If the retry also throws, the exception
            // propagates to the caller.
            if (loadError !is CancellationException) {
                null
            } else {
                delay(2_000)
                ImageLoader.Builder(context)
                    .components { ColorPicker.addComponents(this) }
                    .build()
                    .execute(request(context, imageUri))
            }
        }
        val drawable = imageResult?.drawable
        if (drawable is BitmapDrawable) {
            // A BitmapDrawable without a bitmap yields the empty result.
            val actualBitmap = drawable.bitmap ?: return ResizeImageResult()
            val scratchBytes = ByteArrayOutputStream()
            actualBitmap.compress(Bitmap.CompressFormat.JPEG, 100, scratchBytes)
            val scratchFile = RxUtils.createTempFile(context, "jpg")
            // If no scratch file is created, `imageFile` is null and `uploadImage` reports a
            // missing image.
            if (scratchFile != null) {
                FileOutputStream(scratchFile).use { scratchBytes.writeTo(it) }
            }
            return ResizeImageResult(drawable, scratchFile, "image/jpeg")
        }
        val fallbackExtension = "tmp"
        if (drawable is coil.drawable.ScaleDrawable) {
            // Keep the original bytes rather than re-encoding them
            val fileMime = context.contentResolver.getType(imageUri)
            val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(fileMime)
            val scratchFile = RxUtils.createTempFile(context, if (extension != null) extension else fallbackExtension)
            context.contentResolver.openInputStream(imageUri)?.use { inputStream ->
                if (scratchFile != null) {
                    FileOutputStream(scratchFile).use { inputStream.copyTo(it) }
                }
                // The wrapped child drawable is returned, so upload dimensions come from the inner
                // image.
                return ResizeImageResult(drawable.child, scratchFile, fileMime)
            }
        } else if (drawable != null) {
            val fileMime = context.contentResolver.getType(imageUri)
            val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(fileMime)
            val scratchFile = RxUtils.createTempFile(context, if (extension != null) extension else fallbackExtension)
            context.contentResolver.openInputStream(imageUri)?.use { inputStream ->
                if (scratchFile != null) {
                    FileOutputStream(scratchFile).use { inputStream.copyTo(it) }
                }
                return ResizeImageResult(drawable, scratchFile, fileMime)
            }
        }
        // Reached when loading failed, no drawable was decoded, or the content stream could not be
        // opened.
        return ResizeImageResult()
    }

    internal suspend fun uploadImageFile(
        imageFile: File,
        mimeType: String,
        imageWidth: Int,
        imageHeight: Int,
        reservedUrl: String
    ): String? {
        // The request body streams from the scratch file with the MIME type from `resizeImage`; an
        // invalid type string makes `toMediaType` throw.
        val imageBody = imageFile.asRequestBody(mimeType.toMediaType())
        val flapResult = flapService.uploadImage(imageWidth, imageHeight, reservedUrl, imageBody)
        return when (flapResult) {
            is ApiResult.Failure -> null
            is ApiResult.Success -> {
                val stringResult = flapResult.value
                if (stringResult.isSuccess) {
                    // The returned string is the uploaded image reference stored in
                    // `DrawableSource`.
                    stringResult.result
                } else {
                    null
                }
            }
        }
    }

    /**
     * Every field defaults to null, so `ResizeImageResult()` stands for failure. `uploadImage`
     * needs all three fields to be non-null.
     */
    private data class ResizeImageResult(
        val drawable: Drawable? = null,
        val imageFile: File? = null,
        val mimeType: String? = null
    )

    /**
     * `back()` uses an exhaustive `when` over these values, so adding a step requires a new branch
     * there.
     */
    enum class CreateFlipStep {
        SelectMagazines,
        SelectContent,
        SelectUrl,
        AddCaption
    }
}
