/*
 * Shows a Compose form for creating or editing a magazine inside a bridge activity, and returns
 * the saved magazine to the caller. The companion's create builds the presenter, attaches a
 * MagazineEditViewModel from the activity's ViewModelProvider and seeds it from intent extras; it
 * must run before ContentView, since every composable reads and writes its state through that view
 * model. Saving hands the form to viewModel.save; on success the magazine id and the add-to-home
 * flag go back as the activity result. Leaving with a typed title or description, by the back key
 * or the close button, first asks for confirmation in a discard dialog.
 */
package app.magazine

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Divider
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.ComposeBridgePresenter
import com.flipboard.composeBridge.PresenterType
import com.flipboard.ui.core.R
import components.ToolbarIconButton
import dialog.AlertDialogBuilder
import app.ads2.setTitleRes
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import ads.reporting.SectionUsageEvents
import app.ads2.IntentExtras
import app.feed.text.UiUtils
import images.AvatarImage
import app.typography.Typography.TextStyles as Typography
import kotlin.text.isBlank

class CreateMagazinePresenter(private val activity: ComponentActivity) : ComposeBridgePresenter {

    /**
     * Assigned only in create; calling ContentView or any handler before that throws because the
     * property is still uninitialized.
     */
    private lateinit var viewModel: MagazineEditViewModel

    /**
     * No toolbar config is supplied; the close and save buttons are drawn by TopBar inside
     * ContentView.
     */
    override fun toolbarConfig(): Nothing? = null

    @Composable
    override fun ContentView() {
        val backgroundColor = colorResource(R.color.surface_secondary)
        Column(
            modifier = Modifier.fillMaxSize().background(backgroundColor),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            TopBar()
            // The weight makes the form column take all height left over by the two bars, so
            // BottomBar stays at the bottom of the screen.
            Column(modifier = Modifier.fillMaxWidth().weight(1f, fill = true)) {
                Content()
            }
            BottomBar()
        }
        // Back only asks for confirmation once something has been typed.
        BackHandler(enabled = viewModel.title.text.isNotEmpty() || viewModel.description.text.isNotEmpty()) {
            confirmDiscard()
        }
    }

    @Composable
    private fun TopBar() {
        val context = LocalContext.current
        // Blank rather than empty: a title of only spaces keeps save disabled, yet it still counts
        // as typed text for the back and close confirmation, which test isNotEmpty.
        val isTitleEmpty = viewModel.title.text.isBlank()
        val isSaving = viewModel.isSaving
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            ToolbarIconButton(
                Icons.Outlined.Close,
                { handleBack() },
                enabled = !isSaving,
                tint = colorResource(R.color.text_primary)
            )
            // Save is enabled only with a non-blank title and no save in progress; for example, a
            // title of "  " leaves it disabled.
            ToolbarIconButton(
                Icons.Filled.Check,
                { submitMagazine(context) },
                enabled = !isTitleEmpty && !isSaving,
                tint = colorResource(R.color.text_primary)
            )
        }
    }

    @Composable
    private fun Content() {
        val byline = viewModel.buildByline()
        // remember keeps the same FocusRequesters across recompositions, so the keyboard actions
        // and the LaunchedEffect below target the fields' current requesters.
        val nameFocus = remember { FocusRequester() }
        val descriptionFocus = remember { FocusRequester() }
        val keyboardController = LocalSoftwareKeyboardController.current
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Stable item keys let the lazy list keep each field's composition and state across
            // recompositions.
            item(key = "nameInput") {
                TextField(
                    value = viewModel.title,
                    onValueChange = { viewModel.title = it },
                    modifier = Modifier.fillMaxWidth().focusRequester(nameFocus),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { descriptionFocus.requestFocus() })
                )
            }
            item(key = "descriptionInput") {
                TextField(
                    value = viewModel.description,
                    onValueChange = { viewModel.description = it },
                    modifier = Modifier.fillMaxWidth().focusRequester(descriptionFocus),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { keyboardController?.hide() })
                )
            }
            item(key = "userAvatar") {
                UserAvatar(viewModel = viewModel)
            }
            item(key = "byLine") {
                Text(text = byline)
            }
        }
        // Keyed on Unit, this runs once when Content enters composition and puts the cursor in the
        // name field.
        LaunchedEffect(Unit) { nameFocus.requestFocus() }
    }

    @Composable
    private fun BottomBar() {
        Column(
            modifier = Modifier.fillMaxWidth().wrapContentHeight().padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Tapping anywhere on the row flips the flag, while the Switch sets it directly to its
            // new checked value; both write to viewModel.isPrivate.
            Row(
                modifier = Modifier.fillMaxWidth().clickable { togglePrivate() },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                val typography = Typography.captionText
                Text(
                    text = stringResource(flipboard.core.R.string.magazine_private),
                    color = colorResource(R.color.text_primary),
                    style = typography
                )
                Switch(
                    checked = viewModel.isPrivate,
                    onCheckedChange = { setPrivate(it) },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = colorResource(flipboard.core.R.color.brand_red)
                    )
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
            Divider(modifier = Modifier.fillMaxWidth(), thickness = 1.dp)
            Spacer(modifier = Modifier.height(12.dp))
            val typography = Typography.smallText
            Text(
                text = stringResource(flipboard.core.R.string.magazine_creation_hint),
                color = colorResource(R.color.text_tertiary),
                style = typography
            )
        }
    }

    private fun setPrivate(isPrivate: Boolean) {
        viewModel.isPrivate = isPrivate
    }

    private fun togglePrivate() {
        viewModel.isPrivate = !viewModel.isPrivate
    }

    /**
     * Reached from the BackHandler, which is enabled only while the title or description holds
     * text.
     */
    private fun confirmDiscard() {
        showDiscardDialog()
    }

    private fun submitMagazine(context: Context) {
        // The callback receives either the saved magazine or an error and is handled by
        // onSubmitResult.
        viewModel.save { magazine, error -> onSubmitResult(context, magazine, error) }
    }

    private fun onSubmitResult(context: Context, result: Magazine?, error: Throwable?) {
        // An error takes precedence over a result; if both are null, neither branch runs and the
        // screen stays open.
        when {
            error != null -> UiUtils.showLongToastRes(context, flipboard.core.R.string.compose_upload_failed_title)
            result != null -> {
                // The caller reads these two extras from the result; add_to_home echoes the flag
                // that create read from the launching intent.
                val data = Intent().apply {
                    putExtra("magazine_id", result.remoteid)
                    putExtra("add_to_home", viewModel.addToHome)
                }
                activity.setResult(Activity.RESULT_OK, data)
                activity.finish()
            }
        }
    }

    // Close button: leave directly unless a title or description was entered.
    private fun handleBack() {
        // Same rule as the BackHandler in ContentView: any non-empty title or description needs
        // confirmation before the activity finishes.
        when {
            viewModel.title.text.isNotEmpty() -> showDiscardDialog()
            viewModel.description.text.isNotEmpty() -> showDiscardDialog()
            else -> activity.finish()
        }
    }

    /**
     * Only the positive button leaves the screen; the negative button's listener has an empty
     * body.
     */
    private fun showDiscardDialog() {
        AlertDialogBuilder(activity)
            .setTitleRes(flipboard.core.R.string.magazine_editing_discard_changes_prompt)
            .setMessage(flipboard.core.R.string.magazine_editing_discard_changes_message)
            .setPositiveButton(flipboard.core.R.string.verify_email_data_loss_confirm_button, DialogInterface.OnClickListener { _, _ -> onDiscardConfirmed() })
            .setNegativeButton(flipboard.core.R.string.cancel_button, ::onDiscardCancelled)
            .show()
    }

    /**
     * An empty body with the listener's signature, so it can be passed as a method reference.
     */
    private fun onDiscardCancelled(dialog: DialogInterface, which: Int) {}

    private fun onDiscardConfirmed() {
        activity.finish()
    }

    companion object {

        /**
         * Order matters: the view model must be assigned before any of the steps below write into
         * it.
         */
        fun create(activity: ComponentActivity, intent: Intent): CreateMagazinePresenter {
            val presenter = CreateMagazinePresenter(activity)
            presenter.viewModel = ViewModelProvider(activity).get(MagazineEditViewModel::class.java)
            presenter.viewModel.setIntentExtras(IntentExtras.getBundle(intent))

            val magazineId = intent.getStringExtra("magazine_id")
            // The provider can return a view model that already holds a magazine, for example
            // after the activity is recreated; skipping this block then keeps the user's edits
            // instead of reloading the stored values.
            if (magazineId != null && presenter.viewModel.magazine == null) {
                val magazine = FlipboardManager.instance.user.getMagazine(magazineId)
                presenter.viewModel.magazine = magazine
                val title = magazine?.title ?: ""
                // The selection range sets the cursor after the last character; for a title
                // "Travel" it is placed at offset 6.
                presenter.viewModel.title = TextFieldValue(title, TextRange(title.length))
                val description = magazine?.description ?: ""
                presenter.viewModel.description = TextFieldValue(description, TextRange(description.length))
                // Private is the inverse of visibility; when no magazine is found, the elvis
                // yields false, so isPrivate becomes true.
                presenter.viewModel.isPrivate = !(magazine?.isMagazineVisible() ?: false)
            }

            val sectionId = intent.getStringExtra("section_id")
            if (sectionId != null) {
                // draftTitle receives the section id itself, and the section is looked up by that
                // same id.
                presenter.viewModel.draftTitle = sectionId
                presenter.viewModel.section = FlipboardManager.instance.user.getSection(sectionId)
            }

            // On API 33 and above the typed overload is used; below that the untyped call is cast
            // with as?, which yields null on a type mismatch.
            val navMethod = if (Build.VERSION.SDK_INT >= 33) {
                intent.getSerializableExtra("nav_method", UsageEvent.MethodEventData::class.java)
            } else {
                intent.getSerializableExtra("nav_method") as? UsageEvent.MethodEventData
            }
            presenter.viewModel.eventData = navMethod
            // Defaults to false when the extra is absent, as in intents built by createEditIntent.
            presenter.viewModel.addToHome = intent.getBooleanExtra("add_to_home", false)

            // Fires on every call to create, with null as the second argument.
            SectionUsageEvents.trackTapCreate(presenter.viewModel.draftTitle, null, presenter.viewModel.usageSource)
            return presenter
        }

        /**
         * The magazine_id extra makes create load this magazine into the form, which turns the
         * screen into an edit screen.
         */
        fun createEditIntent(context: Context, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String): Intent {
            val intent = ComposeBridgeActivity.createIntent(context, PresenterType.MagazineCreateOrEdit)
            IntentExtras.putNavFrom(intent, navFrom)
            intent.putExtra("section_id", section.remoteId)
            intent.putExtra("magazine_id", magazine.remoteid)
            intent.putExtra("nav_method", navMethod)
            return intent
        }

        /**
         * No magazine_id is written, so create skips the loading branch; a null sectionId reads
         * back as null and create skips the section lookup too.
         */
        fun createCreateIntent(context: Context, addToHome: Boolean, navFrom: String, sectionId: String?): Intent {
            val intent = ComposeBridgeActivity.createIntent(context, PresenterType.MagazineCreateOrEdit)
            IntentExtras.putNavFrom(intent, navFrom)
            intent.putExtra("add_to_home", addToHome)
            intent.putExtra("section_id", sectionId)
            return intent
        }
    }
}

/** The magazine's author: avatar and name, as the byline shows them. */
@Composable
private fun UserAvatar(viewModel: MagazineEditViewModel) {
    // The avatar receives getDisplayName(false), while the text uses the default argument, so the
    // two calls may return different strings.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AvatarImage(size = 32.dp, userName = viewModel.getDisplayName(false), imageUrl = viewModel.authorAvatarUrl)
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = viewModel.getDisplayName(), color = colorResource(R.color.text_primary), style = Typography.captionText)
    }
}
