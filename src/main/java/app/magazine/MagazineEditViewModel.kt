/*
 * Holds the form state for creating a new magazine or editing an existing one, and sends the
 * result to the server. Title, description, privacy and saving flags live in Compose mutable
 * state, so composables that read them recompose when they change. save() edits when both magazine
 * and section are set, and creates otherwise. Each path sets isSaving first, runs its request on
 * the IO scheduler, and calls onComplete and the usage reporting on the main thread. doFinally
 * then clears isSaving whether the request succeeded or failed.
 */
package app.magazine

import android.graphics.drawable.Drawable
import android.os.Bundle
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import app.ads2.UiHelper
import app.math.nullIfBlank
import app.math.observeOnMain
import app.math.subscribeOnIo
import app.rx.ApiSubscriber
import ads.reporting.submitEditUsage
import ads.reporting.submitMagazineVisibilityUsage
import flipboard.io.CacheManager
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable

class MagazineEditViewModel(
    private val currentUserName: () -> String,
    private val getAvatarUrl: (String) -> String,
    private val getAvatarDrawable: (String, Int) -> Drawable,
) : ViewModel() {

    /**
     * Computed once at construction. It is the fallback avatar when the magazine is the current
     * user's own or its author has no small image URL.
     */
    private val defaultAvatarUrl = getAvatarUrl("flipboard")
    var isEditable = false

    /**
     * Empty text with the cursor at offset 0, so the form starts blank. The same value is restored
     * in onCleared.
     */
    private val titleState = mutableStateOf(TextFieldValue("", TextRange(0)))
    private val descriptionState = mutableStateOf(TextFieldValue("", TextRange(0)))
    private val privateState = mutableStateOf(false)
    private val savingState = mutableStateOf(false)
    /**
     * save() edits only when magazine and section are both non-null. If either is null, a new
     * magazine is created instead.
     */
    var magazine: Magazine? = null
    var section: Section? = null
    /**
     * Passed unchanged into every edit usage event sent by logEditEvents.
     */
    var eventData: UsageEvent.MethodEventData? = null

    var isSaving: Boolean
        get() = savingState.value
        set(value) {
            savingState.value = value
        }

    var description: TextFieldValue
        get() = descriptionState.value
        set(value) {
            descriptionState.value = value
        }


    /**
     * With no magazine, or one whose author userid matches the current user's uid, this gives
     * defaultAvatarUrl. Otherwise it gives the author's smallest image URL, falling back to the
     * default when that is null.
     */
    val authorAvatarUrl: String get() {
        magazine?.let {
            if (it.author?.userid != FlipboardManager.instance.user.uid) {
                return it.author.authorImage.smallestAvailableUrl ?: defaultAvatarUrl
            }
        }
        return defaultAvatarUrl
    }

    /**
     * Uses the same author check as authorAvatarUrl. Another user's magazine gives the author's
     * display name. Otherwise the current user's name is used, by default with " (You)" added
     * after it.
     */
    fun getDisplayName(withYouAppended: Boolean = true): String {
        magazine?.let {
            if (it.author?.userid != FlipboardManager.instance.user.uid) {
                return it.author.authorDisplayName!!
            }
        }
        return if (withYouAppended) "${currentUserName()} (You)" else currentUserName()
    }

    var title: TextFieldValue
        get() = titleState.value
        set(value) {
            titleState.value = value
        }

    /**
     * Set by setIntentExtras. Edit events replace a null here with an empty string, while the
     * visibility event in createMagazine receives it as is.
     */
    var usageSource: String? = null

    var isPrivate: Boolean
        get() = privateState.value
        set(value) {
            privateState.value = value
        }

    var draftTitle: String? = null

    /** Whether the new magazine is also to be added to the user's home; handed back with the result. */
    var addToHome = false

    /** Takes what the launching intent says for usage: where the screen was opened from. */
    fun setIntentExtras(extras: Bundle?) {
        usageSource = extras?.getString(EXTRA_NAV_FROM)
    }

    /** "By <name>" under the magazine's title: its author, or the current user for a new one. */
    fun buildByline(): String = "By " + getDisplayName(withYouAppended = false)

    /**
     * Copies the properties into locals so the null check and the call see the same values and can
     * be smart-cast.
     */
    fun save(onComplete: (Magazine?, Throwable?) -> Unit) {
        val magazine = magazine
        val section = section
        if (section != null && magazine != null) {
            updateMagazine(section, magazine, onComplete)
        } else {
            createMagazine(onComplete)
        }
    }

    /**
     * Sends one usage event for each kind of change. A title and privacy change together gives two
     * events, and no change gives none. success is 1 or 0.
     */
    private fun logEditEvents(
        section: Section,
        success: Int,
        titleOrDescriptionChanged: Boolean,
        privacyChanged: Boolean,
    ) {
        if (titleOrDescriptionChanged) {
            submitEditUsage(
                section,
                UsageEvent.EventDataType.edit_title_description,
                eventData,
                usageSource ?: "",
                success,
            )
        }
        if (privacyChanged) {
            submitEditUsage(
                section,
                UsageEvent.EventDataType.edit_privacy,
                eventData,
                usageSource ?: "",
                success,
            )
        }
    }

    private fun createMagazine(onComplete: (Magazine?, Throwable?) -> Unit) {
        isSaving = true
        val magazineVisibility =
            if (isPrivate) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
        val contentService = FlipboardManager.instance.contentService.client
        // A blank description is sent as null, while the title text is sent exactly as typed.
        val request = contentService.createMagazine(title.text, description.text.nullIfBlank()?.toString(), magazineVisibility.key).subscribeOnIo()
            .map { it.magazine ?: throw IllegalArgumentException("Server sent a null magazine") }
            .flatMap { magazine ->
                FlipboardManager.instance.user.addMagazine(magazine)
                // When enabled, the new magazine is also added as a section before it is emitted
                if (addToHome) {
                    // Waits for the section to be added and then maps its result back to the
                    // magazine, so the stream still emits the Magazine itself.
                    CacheManager.addSection(
                        Section(
                            magazine.remoteid,
                            "magazine",
                            magazine.title,
                            "flipboard",
                            null,
                            magazine.magazineVisibility == MagazineVisibility.privateMagazine
                        ), "magazine_creation"
                    ).map {
                        magazine
                    }
                } else {
                    Observable.just(magazine)
                }
            }

        // Observing on main keeps onComplete and the isSaving change on the main thread. The error
        // path reports failure with success 0 and no description length.
        request.observeOnMain()
            .doOnError {
                onComplete(null, it)
                submitMagazineVisibilityUsage(
                    magazineVisibility = magazineVisibility,
                    success = 0,
                    navFrom = usageSource,
                    magazineDescriptionLength = null
                )
            }
            .doOnNext {
                onComplete(it, null)
                // The reported id has the auth prefix stripped. The description length is null
                // when the new magazine has no description.
                submitMagazineVisibilityUsage(
                    magazineVisibility = magazineVisibility,
                    success = 1,
                    navFrom = usageSource,
                    magazineDescriptionLength = it.description?.length,
                    magazineId = UiHelper.stripAuthPrefix(it.remoteid),
                    magazineName = it.title
                )
            }
            .doFinally {
                isSaving = false
            }
            .subscribe(ApiSubscriber())
    }

    private fun updateMagazine(section: Section, magazine: Magazine, onComplete: (Magazine?, Throwable?) -> Unit) {
        isSaving = true
        // Captures the field text once, so the values compared, sent and written back match even
        // if the user types while the save runs.
        val title = title.text
        val description = description.text
        // For example, an unchanged title with an edited description still gives true, which
        // produces one edit_title_description event.
        val titleOrDescriptionChanged = title != magazine.title || description != magazine.description
        // The existing invite setting for contributors is sent back unchanged, so this screen
        // never alters it.
        val targetContributorRole = magazine.magazineContributorsCanInviteOthers
        val visibility =
            if (isPrivate) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
        // Compares the visibility chosen in the form with the one stored on the magazine, so
        // privacyChanged is true only when the toggle differs from the saved value.
        val privacyChanged = visibility != magazine.magazineVisibility
        val call = FlipboardManager.instance.contentService
            .updateMagazine(magazine.magazineTarget, visibility.key, title, description, targetContributorRole)
        val request = call.subscribeOnIo().observeOnMain()
            .doOnNext {
                // A reply can arrive without an error yet report success as false. That case is
                // treated as a failure and given a RuntimeException.
                if (it.success) {
                    // The local magazine is changed only after the server accepts the update. It
                    // is then stored on the user and its section is refreshed.
                    magazine.title = title
                    magazine.description = description
                    magazine.magazineVisibility = visibility
                    FlipboardManager.instance.user.updateMagazine(magazine)
                    SectionUpdater.update(section, true, false)

                    logEditEvents(section, 1, titleOrDescriptionChanged, privacyChanged)
                    onComplete(magazine, null)
                } else {
                    logEditEvents(section, 0, titleOrDescriptionChanged, privacyChanged)
                    onComplete(null, RuntimeException("Magazine Update Failed"))
                }
            }
            .doOnError {
                logEditEvents(section, 0, titleOrDescriptionChanged, privacyChanged)
                onComplete(null, it)
            }
            .doFinally {
                isSaving = false
            }
        request.subscribe(ApiSubscriber())
    }

    /**
     * Only the title, description and privacy fields are reset here. magazine, section and
     * isSaving keep their values.
     */
    override fun onCleared() {
        super.onCleared()
        title = TextFieldValue("", TextRange(0))
        description = TextFieldValue("", TextRange(0))
        isPrivate = false
    }
}

/** The key under which IntentExtras.putNavFrom stores where a screen was opened from. */
private const val EXTRA_NAV_FROM = "flipboard_nav_from"
