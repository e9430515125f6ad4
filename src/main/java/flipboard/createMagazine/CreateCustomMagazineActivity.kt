/*
 * Runs a bottom-sheet flow that creates either a board built from picked sources or a plain or
 * group magazine, then hands the new remote id back to the caller as an activity result. The
 * companion launch packs the type and options into intent extras, and onCreate reads them and maps
 * the type to a starting PageState. Each assignment to mode keeps the ViewFlipper page, the
 * back-press handlers and the privacy and mode labels in step with the state, and onCreateClicked
 * dispatches on that state to open the source picker, leave section search or send a create
 * request. Both create requests run on the IO scheduler, return to the main thread, and on success
 * set the result and call the animated finish.
 */
package flipboard.createMagazine

import io.reactivex.rxjava3.core.Observable
import com.jakewharton.rxbinding4.widget.textChanges
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.annotation.StringRes
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.textfield.TextInputLayout
import dialog.AlertDialogFragment
import extensions.nullIfEmpty
import app.math.observeMain
import app.math.subscribeOnIo as subscribeIO
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.IconButton
import flipboard.gui.bind
import flipboard.gui.search.SectionSearchPresenter
import flipboard.io.CacheManager as SectionHelper
import flipboard.model.TocSection
import flipboard.service.BoardCreatedEvent
import flipboard.service.FlipboardManager
import flipboard.service.GroupMagazineEvent
import flipboard.service.InvalidStateError as HomeLimitException
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import helpers.DialogHelper
import helpers.IdHelper
import sourcepicker.SourcePicker
import app.rx.ApiSubscriber
import app.feed.text.UiUtils as UiUtil
import usage.CreateMagazineUsage
import usage.UsageTracker

class CreateCustomMagazineActivity : BaseActivity() {

    /**
     * The key is the int carried in the intent extra; onCreate maps 1 to MagazineState, 2 to
     * GroupState and anything else, including Board's 0 and a missing extra, to IdleState.
     */
    enum class MagazineType(val key: Int) {
        Board(0),
        Magazine(1),
        GroupMagazine(2);
    }

    /**
     * pageIndex is the ViewFlipper child shown for the state, lastMode is the state that
     * showDefaultPage returns to, and the listener is registered with the activity while the state
     * is current. The three index-0 states are the same first page, set up for a board, a magazine
     * or a group magazine.
     */
    sealed class PageState(
        val pageIndex: Int,
        val lastMode: PageState? = null,
        val onBackPressedListener: FlipboardActivity.BackPressedListener? = null
    ) {
        class IdleState : PageState(pageIndex = 0)
        class MagazineState : PageState(pageIndex = 0)
        class GroupState : PageState(pageIndex = 0)
        /**
         * Built in showSourcePicker with the first-page state as lastMode; its back handler
         * returns to IdleState rather than to lastMode.
         */
        class SourcePickerState(lastMode: PageState, onBackPressedListener: FlipboardActivity.BackPressedListener) : PageState(pageIndex = 1, lastMode, onBackPressedListener)
        /**
         * Built in showSectionPicker while the source picker is showing, so its lastMode is the
         * SourcePickerState that showDefaultPage restores.
         */
        class SectionPickerState(lastMode: PageState, onBackPressedListener: FlipboardActivity.BackPressedListener) : PageState(pageIndex = 2, lastMode, onBackPressedListener)
    }

    override fun screenName() = "create_custom_magazine"

    private val contentSheetView: View by bind(R.id.create_magazine_content)
    private val spaceView: View by bind(R.id.create_magazine_space)
    private val titleInputLayout: TextInputLayout by bind(R.id.create_magazine_title_input_layout)
    private val titleView: EditText by bind(R.id.create_magazine_title_input)
    private val descriptionInputLayout: TextInputLayout by bind(R.id.create_magazine_description_input_layout)
    private val descriptionView: EditText by bind(R.id.create_magazine_description_input)
    private val createButton: IconButton by bind(R.id.create_magazine_button)
    private val privacyTextView: TextView by bind(R.id.create_magazine_privacy_text)
    private val privacyToggle: SwitchCompat by bind(R.id.create_magazine_privacy_toggle)
    private val modeTextView: TextView by bind(R.id.create_magazine_mode_text)

    /**
     * Read from the intent in onCreate; when true, the created board or magazine is also added to
     * home before the result is set, and the flag is echoed back in the result intent.
     */
    private var addToHome = false
    private var navFrom: String? = null
    /**
     * Together with boardTitle, used only when a group magazine is created, and then only if this
     * id is not blank.
     */
    private var rootTopicId: String? = null
    private var boardTitle: String? = null
    private var sectionId: String? = null
    /**
     * Section search view currently added to the flipper as child 2; showDefaultPage removes it
     * and clears this field.
     */
    private var pendingSectionView: View? = null

    // Swaps the back-press handlers and updates the shown page and labels for the new state
    var mode: PageState = PageState.IdleState()
        set(value) {
            if (field.pageIndex >= value.pageIndex) {
                field.onBackPressedListener?.let { removeBackPressedListener(it) }
            }
            val isIdle = value is PageState.IdleState
            if (isIdle) {
                privacyTextView.setText(R.string.magazine_private)
            } else {
                privacyTextView.setText(R.string.make_magazine_private_label)
            }
            field = value

            // Relies on the flipper's children being in page order: the first page at 0, the
            // source picker view added at 1, the section search view added at 2.
            viewFlipper.displayedChild = value.pageIndex
            value.onBackPressedListener?.let { addBackPressedListener(it) }
            privacyToggle.visibility = if (isIdle) View.INVISIBLE else View.VISIBLE
            modeTextView.setText(
                when {
                    isIdle -> R.string.make_a_magazine_for_specific_sources_title
                    value is PageState.GroupState -> R.string.make_a_magazine_for_sharing_in_group_title
                    else -> R.string.make_a_magazine_for_collecting_title
                }
            )
        }
    private val viewFlipper: ViewFlipper by bind(R.id.create_magazine_view_flipper)
    /**
     * Source ids chosen in the source picker, replaced on each selection change and sent as-is to
     * createBoard; empty until the picker reports a selection.
     */
    private var remoteIds = listOf<String>()

    override fun finish() {
        // Slides out the first-page sheet when child 0 is showing, otherwise the flipper with the
        // picker page on it.
        val v = if (viewFlipper.displayedChild == 0) contentSheetView else viewFlipper
        val listener = object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // The real finish runs only after the 300 ms slide-out ends, so every finish call
                // here, including the ones after a successful create, waits for the animation.
                finishFromAnimation()
                overridePendingTransition(0, 0)
            }
        }
        // Moving down by the view's own height plus the button height takes it fully below the
        // button, which slides down by its own height in the same 300 ms.
        v.animate().translationY(v.height + createButton.height.toFloat()).setInterpolator(
            DecelerateInterpolator()
        ).setDuration(300).setListener(listener)
        createButton.animate().translationY(createButton.height.toFloat()).setInterpolator(DecelerateInterpolator()).setDuration(300)
    }

    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        // Back presses go to the discard check instead of the default behavior.
        confirmDiscardOrFinish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_magazine_flow)

        // Missing extras read as false, null, or 0 for the type; a null prefill visibility leaves
        // the toggle default to the mode check below.
        addToHome = intent.getBooleanExtra(EXTRA_ADD_TO_HOME, false)
        navFrom = intent.getStringExtra(EXTRA_NAV_FROM)
        rootTopicId = intent.getStringExtra(EXTRA_TOPIC_ID)
        boardTitle = intent.getStringExtra(EXTRA_TITLE)
        sectionId = intent.getStringExtra(EXTRA_SECTION_ID)
        val title = intent.getStringExtra(EXTRA_PREFILL_TITLE)
        val isPrivateMagazineVisibility =
                intent.getStringExtra(EXTRA_PREFILL_MAGAZINE_VISIBILITY)?.let { it == MagazineVisibility.privateMagazine.key }
        val magazineKey = intent.getIntExtra(EXTRA_MAGAZINE_TYPE, 0)
        // Assigned after setContentView because the setter touches views; the property initializer
        // above sets the field directly without running the setter.
        mode = when (magazineKey) {
            MagazineType.Magazine.key -> PageState.MagazineState()
            MagazineType.GroupMagazine.key -> PageState.GroupState()
            else -> PageState.IdleState()
        }

        // Group magazines start with the private toggle checked unless a visibility was prefilled
        privacyToggle.isChecked = isPrivateMagazineVisibility ?: (mode is PageState.GroupState)

        spaceView.setOnClickListener {
            onSpaceClicked(it)
        }
        // textChanges emits the current text when subscribed, so the button starts dimmed for an
        // empty title; distinctUntilChanged limits updates to switches between empty and
        // non-empty, each of which also clears the title error.
        titleView.textChanges().map { it.isNotEmpty() }.distinctUntilChanged().doOnNext { hasTitle ->
            setCreateButtonEnabled(hasTitle)
            titleInputLayout.setError(null)
        }.subscribe()
        if (title != null) {
            titleView.setText(title)
        }
        titleView.requestFocus()

        createButton.setText(if (mode is PageState.GroupState) R.string.invite_contributors_short_button else R.string.next_button)
        createButton.setOnClickListener { onCreateClicked(it) }

        // Posted so the sheet and button have been measured; animateViewsIn needs their heights to
        // start them below the screen.
        contentSheetView.post { animateViewsIn() }

        CreateMagazineUsage.trackEnter(sectionId, rootTopicId, navFrom)
    }

    /**
     * Only swaps the text color between white and 50% white; the button stays clickable, and
     * onCreateClicked checks the title itself.
     */
    private fun setCreateButtonEnabled(enabled: Boolean) {
        createButton.setTextColor(UiUtil.getColorRes(this, if (enabled) R.color.white else R.color.white_50))
    }

    /**
     * Leaves section search: drops its view from the flipper, restores the source picker state,
     * and re-dims the button when no source is selected.
     */
    private fun showDefaultPage() {
        viewFlipper.run {
            inAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, R.anim.fade_in)
            outAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, R.anim.fade_out)
            pendingSectionView?.let { removeView(it) }
        }
        pendingSectionView = null
        mode.lastMode?.let {
            mode = it
        }
        setCreateButtonEnabled(remoteIds.isNotEmpty())
    }

    private fun createBoard(title: String, description: String, remoteIds: List<String>) {
        createButton.showLoading(getString(R.string.create_magazine_progress_text))

        // A blank description is sent as null.
        FlipboardManager.instance.flapClient.createBagBoard(
            title = title,
            description = if (description.isBlank()) null else description,
            remoteIds = remoteIds
        ).subscribeIO()
                .flatMap { result ->
                    FlipboardManager.instance.eventBus.post(BoardCreatedEvent(FlipboardManager.instance.user, result.results.first().remoteid))

                    if (addToHome) {
                        // Adds the board to home, then maps the emission back to the create result
                        // so the steps below still see the board.
                        SectionHelper.addSectionToHome(
                            Section(result.results.first()),
                            "board_creation"
                        ).map { result }
                    } else {
                        Observable.just(result)
                    }
                }
                .observeMain()
                .doAfterTerminate {
                    createButton.hideLoading()
                }
                .doOnError { t ->
                    UsageTracker.trackBoardCreationFailed(
                        sectionType = "bag_feed",
                        componentState = 0,
                        navFrom = navFrom
                    )
                    // InvalidStateError, imported as HomeLimitException, selects the home-limit
                    // message; every other failure shows the try-again message.
                    @StringRes val errorMsg = when (t) {
                        is HomeLimitException -> {
                            R.string.home_maximum_number_error_message
                        }
                        else -> R.string.please_try_again_later
                    }
                    val builder = AlertDialogFragment()
                    builder.setTitleRes(R.string.compose_upload_failed_title)
                    builder.setMessageRes(errorMsg)
                    builder.show(this, "error_creating_board")
                    t.printStackTrace()
                }
        .doOnNext { result ->
            val board = result.results[0] as TocSection
            UsageTracker.trackBoardCreated(
                sectionType = "bag_feed",
                componentState = 1,
                navFrom = navFrom,
                section = board
            )

            // The caller gets the new board's remote id and the add-to-home flag.
            val data = Intent()
            data.putExtra(EXTRA_MAGAZINE_ID, board.remoteid)
            data.putExtra(EXTRA_ADD_TO_HOME, addToHome)
            setResult(Activity.RESULT_OK, data)

            finish()
        }
        .subscribe(ApiSubscriber())
    }

    private fun createMagazine() {
        val visibleToFollowers = privacyToggle.isChecked
        // A checked toggle creates a private magazine, an unchecked one a public magazine; the
        // same value is used in both tracking calls.
        val visibility = if (visibleToFollowers) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
        createButton.showLoading(getString(R.string.create_magazine_progress_text))
        FlipboardManager.instance.flapClient.createMagazine(
            title = titleView.text.toString(),
            description = descriptionView.text?.nullIfEmpty()?.toString(),
            visibility = visibility.key
        ).subscribeIO().map { it.magazine ?: throw IllegalStateException("The created magazine is missing from the response") }.flatMap { result ->

            FlipboardManager.instance.user.addMagazine(result)

            if (addToHome) {
                SectionHelper.addSectionToHome(
                    Section(
                        result.remoteid,
                        "magazine",
                        result.title,
                        "flipboard",
                        null,
                        result.magazineVisibility == MagazineVisibility.privateMagazine
                    ),
                    "magazine_creation"
                ).map { result }
            } else {
                Observable.just(result)
            }
        }.observeMain().doFinally {
            createButton.hideLoading()
        }.doOnError { error ->
            UsageTracker.trackMagazineCreation(visibility, 0, navFrom, null, null, null)
            val builder = AlertDialogFragment()
            builder.setTitleRes(R.string.compose_upload_failed_title)
            builder.setMessageRes(R.string.please_try_again_later)
            builder.show(this, "error_creating_magazine")
            error.printStackTrace()
        }.doOnNext { result ->
            if (mode is PageState.GroupState) {
                val userState = FlipboardManager.instance.user
                // Reuses the user's existing section for the new id when one is found, otherwise
                // builds one from the response.
                val section = userState.findSection(result.remoteid) ?: Section(
                    result.remoteid,
                    result.feedType,
                    result.title,
                    result.service,
                    result.imageURL,
                    result.isMagazineVisible().not()
                )
                // A GroupMagazineEvent is posted only when a non-blank topic id was passed to
                // launch.
                rootTopicId?.let {
                    if (it.isNotBlank()) {
                        val subtopic = GroupMagazineEvent(userState, section, it, boardTitle)
                        FlipboardManager.instance.eventBus.post(subtopic)
                    }
                }
            }

            UsageTracker.trackMagazineCreation(
                visibility,
                1,
                navFrom,
                result.description?.length,
                IdHelper.normalizeId(result.remoteid), result.title
            )
            val data = Intent()
            data.putExtra(EXTRA_MAGAZINE_ID, result.remoteid)
            data.putExtra(EXTRA_ADD_TO_HOME, addToHome)
            // Only group magazines carry this flag; for other types the caller finds the extra
            // absent.
            if (mode is PageState.GroupState) data.putExtra(EXTRA_MAGAZINE_WAS_GROUP, true)
            setResult(Activity.RESULT_OK, data)

            finish()
        }.subscribe(ApiSubscriber())
    }

    private fun showSourcePicker() {
        val me = this@CreateCustomMagazineActivity
        // Each selection change replaces remoteIds and sets the button color by whether any source
        // is picked; picking the section option opens section search over this page.
        val sourcePicker = SourcePicker(
            activity = this,
            onSelectionChanged = { sources ->
                setCreateButtonEnabled(sources.isNotEmpty())
                remoteIds = sources.map { it.remoteId }
            },
            onPickSectionPicker = { _sourcePicker ->
                showSectionPicker(_sourcePicker)
            }
        )
        viewFlipper.run {
            addView(sourcePicker.view)
            inAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, R.anim.fade_in)
            outAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, R.anim.fade_out)
        }


        // Registered by the mode setter; going back removes the picker view and resets the button
        // and state, but leaves remoteIds as last selected.
        val pageState = PageState.SourcePickerState(
            lastMode = mode,
            onBackPressedListener = {
                viewFlipper.run {
                    inAnimation = AnimationUtils.loadAnimation(me, R.anim.fade_in)
                    outAnimation = AnimationUtils.loadAnimation(me, R.anim.fade_out)
                    removeView(sourcePicker.view)
                }
                createButton.setText(R.string.next_button)
                setCreateButtonEnabled(true)
                mode = PageState.IdleState()
                return@SourcePickerState true
            }
        )
        mode = pageState

        createButton.run {
            setText(R.string.done_button)
            // Done starts dimmed until a source is picked.
            setCreateButtonEnabled(false)
            UiUtil.hideKeyboard(this)
        }
    }

    private fun showDiscardDialog() {
        val me = this@CreateCustomMagazineActivity
        DialogHelper.setTitle(
            com.google.android.material.dialog.MaterialAlertDialogBuilder(this),
            R.string.magazine_editing_discard_changes_prompt
        )
            .setMessage(R.string.magazine_editing_discard_changes_message)
            .setPositiveButton(R.string.verify_email_data_loss_confirm_button) { _, _ ->
                me.finish()
            }
            .setNegativeButton(R.string.cancel_button) { _, _ ->
            }
            .show()
    }

    private fun confirmDiscardOrFinish() {
        // Finishes at once only when the button's enabled flag is off and the description is null
        // or blank; otherwise it asks before discarding.
        if (!createButton.isEnabled && descriptionView.text?.isBlank() != false) {
            finish()
        } else {
            showDiscardDialog()
        }
    }

    private fun showSectionPicker(sourcePicker: SourcePicker) {
        val me = this
        // Picking a section adds it to the source picker and returns to the source page.
        pendingSectionView = SectionSearchPresenter(
            activity = this,
            initialSection = null,
            showRemoveButton = true,
            onSectionSelected = { section ->
                sourcePicker.addSection(section)
                showDefaultPage()
            }
        ).view.also { view ->
            viewFlipper.run {
                addView(view)
                inAnimation = AnimationUtils.loadAnimation(me, R.anim.fade_in)
                outAnimation = AnimationUtils.loadAnimation(me, R.anim.fade_out)
            }
        }

        setCreateButtonEnabled(true)
        // Back from section search does the same as picking nothing: it calls showDefaultPage and
        // returns true.
        mode = PageState.SectionPickerState(lastMode = mode) {
            showDefaultPage()
            true
        }
    }

    private fun animateViewsIn() {
        contentSheetView.apply {
            // Starts the sheet below the button, by the same offset finish slides it out to, then
            // brings it up over 300 ms.
            translationY = contentSheetView.height + createButton.height.toFloat()
            animate().translationY(0f).setInterpolator(DecelerateInterpolator()).setDuration(300)
        }

        createButton.apply {
            translationY = createButton.height.toFloat()
            animate().translationY(0f).setInterpolator(DecelerateInterpolator()).setDuration(300)
        }
    }

    private fun finishFromAnimation() {
        // Skips this class's animated finish and closes the activity.
        super.finish()
    }

    private fun onSpaceClicked(view: View) {
        confirmDiscardOrFinish()
    }

    private fun onCreateClicked(view: View) {
        // An empty title blocks every state: focus goes back to the title with an error, which the
        // next title change clears.
        if (titleView.text.toString().isEmpty()) {
            titleView.requestFocus()
            titleInputLayout.error = getString(R.string.name_your_magazine_error)
            return
        }

        // A board goes Idle, then Next opens the source picker, then Done sends createBoard;
        // magazines and group magazines create directly from the first page.
        when (mode) {
            is PageState.IdleState-> {
                showSourcePicker()
            }
            is PageState.SourcePickerState -> {
                createBoard(
                    title = titleView.text.toString(),
                    description = descriptionView.text.toString(),
                    remoteIds = remoteIds
                )
            }
            is PageState.SectionPickerState -> {
                // Done on section search goes back to the source page without creating anything.
                showDefaultPage()
            }
            is PageState.MagazineState, is PageState.GroupState -> {
                createMagazine()
            }
        }
    }

    companion object Launcher {
        private const val EXTRA_MAGAZINE_TYPE = "magazine_type"
        private const val EXTRA_ADD_TO_HOME = "add_to_home"
        private const val EXTRA_NAV_FROM = "extra_nav_from"
        const val EXTRA_SECTION_ID = "extra_section_id"
        private const val EXTRA_TOPIC_ID = "rootTopicId"
        const val EXTRA_TITLE = "title"
        const val EXTRA_MAGAZINE_ID = "magazine_id"
        const val EXTRA_MAGAZINE_WAS_GROUP = "magazine_was_group"
        const val EXTRA_PREFILL_TITLE = "extra_prefill_title"
        const val EXTRA_PREFILL_MAGAZINE_VISIBILITY = "extra_prefill_magazine_visibility"

        /**
         * Launches [CreateCustomMagazineActivity]
         *
         * @param activity activity instance
         * @param type type of magazine to create
         * @param addToHome use this param to notify if it creates magazine just to add to home
         * @param navFrom - From parameter
         * @param requestCode - request code
         * @param rootTopicId - topic id to add magazine
         * @param boardTitle - magazine title
         * @param sectionId - section id to add magazine
         * @param prefillTitle - suggested title for magazine
         * @param prefillMagazineVisibility - suggested visibility for magazine
         * @param activityResultListener activity listener
         */
        fun launch(
            activity: BaseActivity,
            type: MagazineType,
            addToHome: Boolean,
            navFrom: String,
            requestCode: Int,
            rootTopicId: String? = null,
            boardTitle: String? = null,
            sectionId: String? = null,
            prefillTitle: String? = null,
            prefillMagazineVisibility: MagazineVisibility? = MagazineVisibility.publicMagazine,
            activityResultListener: FlipboardActivity.ActivityResultListener? = null
        ) {
            // Null topic, title and section values are still put as extras and read back as null
            // in onCreate.
            val intent = Intent(activity, CreateCustomMagazineActivity::class.java).apply {
                putExtra(EXTRA_MAGAZINE_TYPE, type.key)
                putExtra(EXTRA_ADD_TO_HOME, addToHome)
                putExtra(EXTRA_NAV_FROM, navFrom)
                putExtra(EXTRA_TOPIC_ID, rootTopicId)
                putExtra(EXTRA_TITLE, boardTitle)
                putExtra(EXTRA_SECTION_ID, sectionId)
                // The prefill extras are left out when null, so onCreate sees them as absent.
                if (prefillTitle != null) {
                    putExtra(EXTRA_PREFILL_TITLE, prefillTitle)
                }
                if (prefillMagazineVisibility != null) {
                    putExtra(EXTRA_PREFILL_MAGAZINE_VISIBILITY, prefillMagazineVisibility.key)
                }
            }
            activity.startActivityForResult(
                intent,
                requestCode,
                activityResultListener
            )
            // Turns off the system transition because the activity slides its own views in.
            activity.overridePendingTransition(0, 0)
        }
    }
}
