/*
 * Drives the screen that flips a shared, new or existing item into a magazine, as a Compose bridge
 * presenter over a host activity. The companion's create reads the launching intent (shared text,
 * an image stream or reflip extras), chooses an image or URL to load, and seeds three
 * activity-scoped view models; the create*Intent helpers write the extras it reads. ContentView
 * then shows magazine picking, content and caption editing, or URL entry according to the flip
 * view model's current step. Camera, gallery and magazine-creation results return through
 * launchers registered at construction. A finished flip either toasts the magazine title and
 * closes the activity, or shows an offline or generic error toast.
 */
package app.flip.compose

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.webkit.URLUtil
import androidx.activity.compose.BackHandler
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.core.content.IntentCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelLazy
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.ComposeBridgePresenter
import com.flipboard.composeBridge.PresenterType
import dialog.ActionDialog
import app.ads2.IntentExtras
import flipboard.activities.AccountLoginActivity
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.AppResources
import flipboard.model.FeedItem
import flipboard.service.Section
import magazine.CreateMagazineActivity
import app.mentions.MentionsViewModel
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import app.feed.text.UiUtils
import app.usage.UsageEvents
import app.ads2.SignInManager
import app.math.UrlUtils

/**
 * Keeps no screen state of its own apart from the result launchers; all mutable state lives in the
 * three view models, which ViewModelLazy resolves on first access.
 */
class ItemFlipPresenter(
    private val activity: BaseActivity
) : ComposeBridgePresenter {
    /**
     * Holds the flip flow: step, loading flag, item state, pending camera URI, target section,
     * service and nav-from. Every screen and result callback in this class reads or writes it.
     */
    internal val flipViewModel by ViewModelLazy(
        CreateFlipViewModel::class,
        ViewModelStoreProviderA(activity),
        ViewModelFactoryProviderA(activity),
        CreationExtrasProviderA(null, activity)
    )
    /**
     * Supplies the caption text and text-field value, mention suggestions, editing state and the
     * hasLink flag to the content and magazine screens.
     */
    internal val presenterViewModel by ViewModelLazy(
        MentionsViewModel::class,
        ViewModelStoreProviderB(activity),
        ViewModelFactoryProviderB(activity),
        CreationExtrasProviderB(null, activity)
    )
    /**
     * Supplies the magazine list, sort type, search and selection. create sets it up with the
     * preselected magazine id and the origin section.
     */
    internal val magazineViewModel by ViewModelLazy(
        MagazinePickerViewModel::class,
        ViewModelStoreProviderC(activity),
        ViewModelFactoryProviderC(activity),
        CreationExtrasProviderC(null, activity)
    )

    /**
     * Launchers are registered in the constructor because AndroidX requires registration before
     * the activity reaches STARTED, so this presenter must be built early in the activity's life.
     * TakePicture reports only a success flag, which is why sharePendingImage stores the target
     * URI beforehand.
     */
    private val cameraLauncher = activity.registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) {
            // The photo's location is read back from the view model; if no pending URI is stored,
            // a successful capture does nothing.
            flipViewModel.pendingCameraUri?.let { imageUri ->
                processImage(imageUri, enableProcessDelay = true)
                // Cleared after the hand-off so a later camera result does not process the same
                // URI again.
                flipViewModel.setPendingCameraUri(null)
            }
        } else {
            // Cancellation and failure are handed to the view model; the pending URI is not
            // cleared here.
            flipViewModel.onCameraCancelled()
        }
    }

    /**
     * GetContent yields null when the picker is dismissed, and then nothing happens.
     */
    private val imageLauncher = activity.registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        uri?.let {
            processImage(it)
        }
    }

    // Returns from magazine creation; the new magazine is flipped into right away
    private val loginLauncherOrNull = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        magazineViewModel.refreshMagazines()
        // findMagazine is called right after refreshMagazines. A flip happens only when the result
        // carries a magazine_id and findMagazine returns a magazine for it; otherwise the refresh
        // is the only effect.
        result.data?.getStringExtra("magazine_id")?.let { magazineId ->
            magazineViewModel.findMagazine(magazineId)?.let { magazine ->
                flipViewModel.flip(magazine, presenterViewModel.caption.value, OnCompleteFailureRef(this@ItemFlipPresenter))
            }
        }
    }

    /**
     * Loads a camera or gallery URI into the flip view model; enableProcessDelay is true only for
     * camera captures. A non-null throwable in the callback shows the network-aware error toast,
     * and a null one needs no action here.
     */
    private fun processImage(imageUri: Uri, enableProcessDelay: Boolean = false) {
        flipViewModel.loadImage(activity, imageUri, enableProcessDelay) { throwable ->
            if (throwable != null) {
                showNetworkError()
            }
        }
    }

    /**
     * Flip completion: any error shows a toast and returns without finishing, leaving the screen
     * open. Otherwise a title toast is shown when one is known and the activity finishes. Example:
     * title "Travel" with no error toasts the flipped_into text with "Travel" and then finishes; a
     * null title with no error finishes silently.
     */
    internal fun onFlipCallback(magazineTitle: String?, throwable: Throwable?) {
        if (throwable != null) {
            showNetworkError()
            return
        }
        if (magazineTitle != null) {
            UiUtils.showShortToast(activity, activity.getString(AppResources.string.flipped_into_format, magazineTitle))
        }

        activity.finish()
    }

    internal fun pickImage() {
        // Accepts any image MIME subtype; the chosen URI arrives in imageLauncher.
        imageLauncher.launch("image/*")
    }

    internal fun sharePendingImage() {
        // If the view model cannot create a target URI, the camera is not launched. The URI is
        // stored before launching because the camera result reports only success.
        flipViewModel.createCameraUri(activity)?.let {
            flipViewModel.setPendingCameraUri(it)
            cameraLauncher.launch(it)
        }
    }

    /**
     * The lint check for the network-state permission is suppressed. The message depends only on
     * whether the active network is connected, not on the throwable's type.
     */
    @SuppressLint("MissingPermission")
    private fun showNetworkError() {
        val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network counts as offline, so the offline message is shown.
        val isNetworkConnected = connectivityManager.activeNetworkInfo?.isConnected == true

        if (!isNetworkConnected) {
            UiUtils.showLongToastRes(activity, AppResources.string.flip_error_offline)
        } else {
            UiUtils.showLongToastRes(activity, AppResources.string.flip_error_generic)
        }
    }

    /**
     * Launches the create-magazine intent through loginLauncherOrNull with the nav-from value and
     * the target section's remote id, which is null when there is no section. That launcher's
     * callback may then flip into the new magazine.
     */
    private fun openLoginScreen() {
        val intent = CreateMagazineActivity.createIntent(activity, false, flipViewModel.navFrom, flipViewModel.targetSection?.remoteId)

        loginLauncherOrNull.launch(intent)
    }

    @Composable
    private fun showResendEmailDialog() {
        // Shown only while the view model's flag is set. Both buttons and dismissal clear the flag
        // first, and resend then asks the view model to send the email. It is composed from
        // SelectMagazine, so it can only appear alongside the magazine step.
        AnimatedVisibility(flipViewModel.isResendEmailDialogShown) {
            val resendText = stringResource(AppResources.string.verify_email_resend_email_button)
            val cancelText = stringResource(AppResources.string.cancel_button)
            val cancel = { flipViewModel.setResendEmailDialogShown(false) }
            val onResendRequested: () -> Unit = {
                flipViewModel.setResendEmailDialogShown(false)
                flipViewModel.resendVerificationEmail()
            }

            ActionDialog(
                onDismiss = cancel,
                rightButtonLabel = resendText,
                onRightButtonClicked = onResendRequested,
                leftButtonLabel = cancelText,
                title = {
                    Text(stringResource(AppResources.string.verify_email_title))
                },
                contentRes = {
                    ResendEmailDialogText(this@ItemFlipPresenter)()
                },
            )
        }
    }

    /**
     * Renders the content and caption steps. isAddCaptionStep switches both the caption
     * placeholder and the submit action: on the content step submit flips into the selected
     * magazine, and on the caption step it hides the keyboard and submits the caption. ContentView
     * passes !isOnboarding as interactionEnabled.
     */
    @Composable
    fun SelectFlipContent(
        isAddCaptionStep: Boolean,
        interactionEnabled: Boolean,
        isLoading: Boolean,
        onBackPressed: () -> Unit
    ) {
        val keyboardController = LocalSoftwareKeyboardController.current
        // Item state and mention suggestions are collected as state so that updates recompose the
        // screen. The caption is read once per composition from the view model's state value.
        val itemState by flipViewModel.itemState.collectAsState()
        val mentions by presenterViewModel.mentionSuggestions.collectAsState(initial = emptyList())
        val caption = presenterViewModel.caption.value

        SelectFlipContentScreen(
            itemState,
            flipViewModel.targetServiceId,
            isAddCaptionStep,
            flipViewModel.canPost(caption),
            flipViewModel.canPostImage(activity),
            presenterViewModel.hasLink,
            flipViewModel.titleProvider(),
            flipViewModel.serviceTitleProvider("flipboard"),
            mentions,
            interactionEnabled,
            isLoading,
            {
                // Placeholder for the caption field
                if (isAddCaptionStep) {
                    // Placeholder rules: the caption step shows the image caption hint, a
                    // non-default service shows a "post on <service name>" hint, and the default
                    // service id used throughout this file gets no placeholder (null).
                    activity.getString(AppResources.string.flip_compose_caption_placeholder_with_image_text)
                } else if (flipViewModel.targetServiceId != "flipboard") {
                    activity.getString(
                        AppResources.string.social_action_post_on_service_format,
                        flipViewModel.targetServiceName
                    )
                } else {
                    null
                }
            },
            presenterViewModel.textFieldValue.value,
            caption,
            { value ->
                presenterViewModel.updateCaption(value)
                // The screen receives the same value back after the view model has stored it.
                value
            },
            { mention ->
                presenterViewModel.addMention(mention)
            },
            {
                // startEditing runs only when editing has not already started, so repeated focus
                // or taps do not restart it.
                if (!presenterViewModel.isEditing) {
                    presenterViewModel.startEditing()
                }
            },
            StartGalleryRef(this),
            StartCameraRef(this),
            AddFromLinkRef(flipViewModel),
            onBackPressed,
            ClearStatusRef(flipViewModel),
            {
                if (!isAddCaptionStep) {
                    // This caption was captured when the screen was composed, together with the
                    // selected magazine read at tap time.
                    flipViewModel.flip(magazineViewModel.selectedMagazine, caption, OnCompleteRef(this))
                } else {
                    keyboardController?.hide()

                    flipViewModel.submitCaption()
                    // A caption made only of whitespace is reset after submission, so for example
                    // "   " is cleared rather than kept.
                    if (caption.text.isBlank()) {
                        presenterViewModel.resetCaption()
                    }
                }
            }
        )
    }

    @Composable
    override fun ContentView() {
        val keyboardController = LocalSoftwareKeyboardController.current
        val currentStep by flipViewModel.step.collectAsState()
        val isLoading by flipViewModel.loading.collectAsState()
        val isOnboarding = remember { flipViewModel.isOnboarding }
        val isFlipPostWhitelisted = remember { flipViewModel.isFlipPostWhitelisted }

        if (!isFlipPostWhitelisted) {
            Crossfade(
                targetState = currentStep,
                animationSpec = tween(durationMillis = 600),
                label = "item flip content animation"
            ) { screen ->
                when (screen) {
                    CreateFlipViewModel.CreateFlipStep.SelectMagazines -> {
                        SelectMagazine(BackPressedRefOne(this@ItemFlipPresenter))
                    }
                    CreateFlipViewModel.CreateFlipStep.SelectContent -> {
                        // Back from the content step hides the keyboard first, then finishes the
                        // activity only when navigateBack returns true.
                        SelectFlipContent(false, !isOnboarding, isLoading) {
                            keyboardController?.hide()
                            finishIfDone()
                        }
                    }
                    CreateFlipViewModel.CreateFlipStep.SelectUrl -> {
                        SelectUrlContent(BackPressedRefTwo(this@ItemFlipPresenter))
                    }
                    CreateFlipViewModel.CreateFlipStep.AddCaption -> {
                        // Do nothing
                    }
                }
            }
        } else {
            // Stack the transitions so that each animates its visibility based on the current step
            AnimatedVisibility(
                visible = currentStep == CreateFlipViewModel.CreateFlipStep.SelectMagazines,
                enter = fadeIn(tween(durationMillis = 600)),
                exit = fadeOut(tween(durationMillis = 600))
            ) {
                SelectMagazine(BackPressedRefThree(this@ItemFlipPresenter))
            }

            // Visible for both SelectContent and AddCaption, so moving between them keeps one
            // composable. Enter and exit specs are chosen from the current step: plain fades for
            // SelectContent, and slides plus fades otherwise.
            AnimatedVisibility(
                visible = currentStep == CreateFlipViewModel.CreateFlipStep.SelectContent ||
                    currentStep == CreateFlipViewModel.CreateFlipStep.AddCaption,
                enter = when (currentStep) {
                    CreateFlipViewModel.CreateFlipStep.SelectContent -> {
                        fadeIn(tween(durationMillis = 600))
                    } else ->  {
                        // The lambda returns the full width as the starting offset, so content
                        // enters from just past the right edge; for example, a 1080 px wide layout
                        // starts at x = 1080 and slides to 0.
                        slideInHorizontally(tween(durationMillis = 600)) { width -> width } +
                            fadeIn(tween(durationMillis = 600))
                    }
                },
                exit = when(currentStep) {
                    CreateFlipViewModel.CreateFlipStep.SelectContent -> {
                        fadeOut(tween(durationMillis = 600))
                    } else -> {
                        slideOutHorizontally(tween(durationMillis = 600)) { width -> width } +
                            fadeOut(tween(durationMillis = 600))
                    }
                }
            ) {
                // The caption flag is derived from the step, so this one instance changes its
                // placeholder and submit action when the step moves to AddCaption.
                SelectFlipContent(
                    currentStep == CreateFlipViewModel.CreateFlipStep.AddCaption,
                    !isOnboarding,
                    isLoading
                ) {
                    keyboardController?.hide()
                    finishIfDone()
                }
            }

            AnimatedVisibility(
                visible = currentStep == CreateFlipViewModel.CreateFlipStep.SelectUrl,
                enter = fadeIn(tween(durationMillis = 600)),
                exit = fadeOut(tween(durationMillis = 600))
            ) {
                SelectUrlContent(BackPressedRefFour(this@ItemFlipPresenter))
            }
        }

        // Try exiting the screen on back gesture
        BackHandler {
            finishIfDone()
        }
    }

    @Composable
    fun SelectMagazine(onBackPressed: () -> Unit) {
        val magazines by magazineViewModel.magazines.collectAsState()
        val caption = presenterViewModel.caption.value

        SelectMagazinesScreen(
            magazineViewModel.sortType,
            magazines,
            flipViewModel.titleProvider(),
            flipViewModel.serviceTitleProvider("flipboard"),
            caption,
            UpdateSearchQueryRef(magazineViewModel),
            UpdateSortTypeRef(magazineViewModel),
            { selectedMagazine ->
                if (flipViewModel.shouldFlipImmediately(selectedMagazine)) {
                    // Reads the caption at tap time, not the value captured when the screen was
                    // composed.
                    flipViewModel.flip(selectedMagazine, presenterViewModel.caption.value, OnCompleteErrorRef(this))
                } else {
                    flipViewModel.selectMagazine(selectedMagazine)
                }
            },
            {
                // When an account is required, magazine creation opens only after a successful
                // login; a failed or cancelled login leaves the user on this step.
                if (SignInManager.requiresAccount()) {
                    AccountLoginActivity.startLogin(activity, flipViewModel.navFrom, null) { loginResult ->
                        if (loginResult.isSuccessful) {
                            openLoginScreen()
                        }
                    }
                } else {
                    openLoginScreen()
                }
            },
            {
                // Moves the flow to the caption step; the step change reaches ContentView through
                // the collected step state.
                flipViewModel.showCaptionStep()
            },
            {
                presenterViewModel.resetCaption()
            },
            onBackPressed
        )
        showResendEmailDialog()
    }

    @Composable
    fun SelectUrlContent(onBackPressed: () -> Unit) {
        SelectUrlContentScreen(WebsiteSelectedRef(flipViewModel), onBackPressed)
    }

    internal fun finishIfDone() {
        // Finishes the activity only when navigateBack returns true; otherwise the view model
        // handles the back step and the screen stays.
        if (flipViewModel.navigateBack()) {
            activity.finish()
        }
    }

    /**
     * Flip state is saved on every pause, so it is written before the activity can be stopped or
     * destroyed.
     */
    override fun lifecycleObserver(): DefaultLifecycleObserver {
        return object : DefaultLifecycleObserver {
            override fun onPause(owner: LifecycleOwner) {
                flipViewModel.saveState()
            }
        }
    }

    companion object {

        /**
         * Returns null after a generic error toast when the intent carries none of these: the
         * new-item flag, referenceLink, an image stream, or a URL in the shared text. Source
         * priority is an image stream whose intent type starts with "image", then a URL found in
         * EXTRA_TEXT, then the itemType and referenceLink extras used by reflip intents.
         */
        fun create(activity: BaseActivity, intent: Intent): ItemFlipPresenter? {
            val isNewItem = intent.getBooleanExtra("isNewComposeItem", false)
            val referenceLink = intent.getStringExtra("referenceLink")
            // IntentCompat reads the Parcelable stream extra the same way on all API levels.
            val imageUriString = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)?.toString()
            val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)
            val textUriString: String?
            val shareReferUrl: String?
            if (sharedText != null) {
                // Only the URL extracted from the trimmed text is used. toHttpUrlOrNull returns
                // null for anything that is not an http or https URL, which leaves textUriString
                // null.
                val url = UrlUtils.extractUrl(sharedText.trim())?.toHttpUrlOrNull()
                // Share links carry the original article url in a query parameter
                if (url != null && url.host == "links.example" &&
                    url.encodedPath.startsWith(activity.getString(AppResources.string.share_link_path_prefix))
                ) {
                    textUriString = url.queryParameter("url")
                    shareReferUrl = url.toString()
                } else {
                    textUriString = url?.toString()
                    shareReferUrl = null
                }
            } else {
                shareReferUrl = null
                textUriString = null
            }

            if (isNewItem || referenceLink != null || imageUriString != null || textUriString != null) {
                val urlOrImageUrl: String?
                val type: String?

                if (imageUriString != null && intent.type?.startsWith("image") == true) {
                    urlOrImageUrl = imageUriString
                    type = "image"
                } else if (textUriString != null) {
                    urlOrImageUrl = textUriString
                    type = "post"
                } else {
                    // Reflip intents land here, with type and URL taken from itemType and
                    // referenceLink. For a new-item intent without them, both can be null and no
                    // item is loaded.
                    type = intent.getStringExtra("itemType")
                    urlOrImageUrl = intent.getStringExtra("referenceLink")
                }

                // A missing nav-from is treated as a share from another app: a share usage event
                // is submitted and "other_app" is recorded as the nav-from.
                val flipNavFrom = IntentExtras.getNavFrom(intent)
                if (flipNavFrom == null) {
                    UsageEvents.createShareEvent(null, null, "other_app").submit()
                }

                val presenter = ItemFlipPresenter(activity)
                val section = IntentExtras.getSection(intent)
                presenter.flipViewModel.apply {
                    setTargetSection(section)
                    setReflipItem(IntentExtras.getFeedItem(intent))
                    setNavFrom(flipNavFrom ?: "other_app")
                    setNavFromItemPromoted(intent.getBooleanExtra("isNavFromItemPromoted", false))
                    // A refer URL from a share link takes precedence over the referUrl extra
                    // written by createUrlIntent.
                    setReferUrl(shareReferUrl ?: intent.getStringExtra("referUrl"))
                }
                if (urlOrImageUrl != null) {
                    presenter.flipViewModel.apply {
                        setFromDeepLink(true)
                        if (!URLUtil.isNetworkUrl(urlOrImageUrl)) {
                            presenter.processImage(Uri.parse(urlOrImageUrl))
                        } else {
                            loadItem(
                                itemId = urlOrImageUrl,
                                itemThumbnail = intent.getStringExtra("itemThumbnail"),
                                itemTitle = intent.getStringExtra("itemTitle"),
                                flipAttributionAvatar = intent.getStringExtra("flipAttributionAvatar"),
                                flipAttributionName = intent.getStringExtra("flipAttributionName"),
                                itemAttributionName = intent.getStringExtra("itemAttributionName"),
                                itemType = type,
                                itemText = intent.getStringExtra("itemText"),
                                itemSocialId = intent.getStringExtra("itemSocialId"),
                                itemService = intent.getStringExtra("itemService"),
                                itemDateCreated = intent.getLongExtra("dateCreated", Long.MIN_VALUE),
                            )
                        }
                    }
                }

                // allowFlipIntoOriginSection defaults to true when absent, as it is for share and
                // URL intents.
                presenter.magazineViewModel.setup(
                    intent.getStringExtra("selectedMagazineId"),
                    section?.remoteId,
                    intent.getBooleanExtra("allowFlipIntoOriginSection", true)
                )
                // Falls back to the default service id when the extra is absent or was written as
                // null, which createReflipIntent can do.
                val targetServiceId = intent.getStringExtra("targetServiceId") ?: "flipboard"
                presenter.flipViewModel.setTargetServiceId(targetServiceId)

                // The magazine step is skipped only when the intent asks for it, as new-item
                // intents always do.
                if (intent.getBooleanExtra("skipMagazineSelection", false)) {
                    presenter.flipViewModel.skipMagazineSelection()
                }

                // The caption view model is initialised last, with the same resolved service id.
                presenter.presenterViewModel.initialize(targetServiceId)

                return presenter
            }

            // Reached only when none of the four item sources is present.
            UiUtils.showShortToastRes(activity, AppResources.string.flip_error_generic)
            return null
        }

        /**
         * A new-item intent starts a fresh item, skips magazine selection and targets
         * fromSection's own magazine and service. create therefore receives isNewComposeItem with
         * no URL or image.
         */
        fun createNewItemIntent(context: Context, fromSection: Section, navFrom: String): Intent =
            ComposeBridgeActivity.createIntent(context, PresenterType.ItemFlip)
                .apply {
                    IntentExtras.putSection(this, fromSection)
                    IntentExtras.putNavFrom(this, navFrom)
                    putExtra("isNewComposeItem", true)
                    putExtra("skipMagazineSelection", true)
                    putExtra("targetServiceId", fromSection.service)
                    putExtra("selectedMagazineId", fromSection.remoteId)
                }

        /**
         * Writes every extra that create reads on the reflip path. allowFlipIntoOriginSection is
         * false only when the origin section's service equals the default service id; a null
         * fromSection gives null, which differs from that id, so the flag is true.
         */
        fun createReflipIntent(
            context: Context,
            fromSection: Section?,
            reflipItem: FeedItem,
            isNavFromItemPromoted: Boolean,
            referenceLink: String?,
            targetServiceId: String?,
            skipMagazineSelection: Boolean,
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
            navFrom: String
        ): Intent = ComposeBridgeActivity.createIntent(context, PresenterType.ItemFlip)
            .apply {
                IntentExtras.putSection(this, fromSection)
                IntentExtras.putFeedItem(this, reflipItem)
                IntentExtras.putNavFrom(this, navFrom)
                putExtra("allowFlipIntoOriginSection", fromSection?.service != "flipboard")
                putExtra("skipMagazineSelection", skipMagazineSelection)
                putExtra("isNavFromItemPromoted", isNavFromItemPromoted)
                putExtra("targetServiceId", targetServiceId)
                putExtra("referenceLink", referenceLink)
                putExtra("itemThumbnail", itemThumbnail)
                putExtra("itemTitle", itemTitle)
                putExtra("flipAttributionAvatar", flipAttributionAvatar)
                putExtra("flipAttributionName", flipAttributionName)
                putExtra("itemAttributionName", itemAttributionName)
                putExtra("itemType", itemType)
                putExtra("itemText", itemText)
                putExtra("itemSocialId", itemSocialId)
                putExtra("itemService", service)
                putExtra("dateCreated", dateCreated)
            }

        /**
         * Builds an intent that looks like a text share from another app. create extracts the URL
         * from EXTRA_TEXT the same way as shared text, and the text/plain type keeps the image
         * branch from being taken. referUrl is used only when the text is not a share link.
         */
        fun createUrlIntent(context: Context, url: String, fromSection: Section?, navFrom: String, referUrl: String?): Intent =
            ComposeBridgeActivity.createIntent(context, PresenterType.ItemFlip)
                .apply {
                    setType("text/plain")
                    putExtra(Intent.EXTRA_TEXT, url)
                    putExtra("referUrl", referUrl)
                    IntentExtras.putSection(this, fromSection)
                    IntentExtras.putNavFrom(this, navFrom)
                }
    }
}
