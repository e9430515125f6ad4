/*
 * Builds the welcome form that is shown before a user joins a community group. It fills the title
 * and description with the section's display title and prefills the name and bio from the
 * "flipboard" account. Every edit to either field and every avatar change reruns validation, which
 * sets inline errors and enables the join button only when the name, the bio and the avatar are
 * all valid. Clicking join first saves the profile. When that completes, it copies the values into
 * the local account, requests the section's join target and calls joinSuccess on each emitted
 * result, logging usage events for both steps.
 */
package community

import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.AvatarChooser
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.schedulers.Schedulers
import app.rx.ApiSubscriber
import reactive.autoDispose
import app.feed.text.UiUtils
import app.math.StringFormatter
import app.rx.bind

class CommunityGroupJoinView(
    private val activity: FlipboardActivity,
    private val section: Section,
    navFrom: String,
    private val joinSuccess: () -> Unit,
) {

    val rootView: View
    private val titleView: TextView
    private val descriptionView: TextView
    private val avatarView: ImageView
    private val fullNameInput: TextInputLayout
    private val fullNameEdit: EditText
    private val bioInput: TextInputLayout
    private val bioEdit: EditText
    private val joinButton: IconButton

    private var avatarHelper: AvatarChooser

    /**
     * Limits come from integer resources and are compared against trimmed text, so leading and
     * trailing spaces never count toward them.
     */
    private val fullNameMaxLength = activity.resources.getInteger(R.integer.user_full_name_max_length)
    private val bioMaxLength = activity.resources.getInteger(R.integer.user_bio_max_length)

    init {
        // Inflated with a null parent, so whoever uses rootView has to attach it to a container.
        rootView = LayoutInflater.from(activity).inflate(R.layout.community_group_join_view, null)
        titleView = rootView.findViewById<TextView>(R.id.community_group_join_title)!!
        descriptionView = rootView.findViewById<TextView>(R.id.community_group_join_description)!!
        avatarView = rootView.findViewById<ImageView>(R.id.community_group_join_avatar)!!
        fullNameInput = rootView.findViewById<TextInputLayout>(R.id.community_group_join_full_name_text_input)!!
        fullNameEdit = rootView.findViewById<EditText>(R.id.community_group_join_full_name_edit_text)!!
        bioInput = rootView.findViewById<TextInputLayout>(R.id.community_group_join_bio_text_input)!!
        bioEdit = rootView.findViewById<EditText>(R.id.community_group_join_bio_edit_text)!!
        joinButton = rootView.findViewById<IconButton>(R.id.community_group_join_button)!!

        // The chooser's callback reruns validation, so picking an image can enable the join button
        // without any text edit.
        avatarHelper = AvatarChooser(activity, avatarView) { updateJoinButton() }

        titleView.text = StringFormatter.format(
            activity.resources.getString(R.string.community_group_join_welcome_title),
            section.displayTitle
        )

        descriptionView.text = StringFormatter.format(
            activity.resources.getString(R.string.community_group_join_welcome_description),
            section.displayTitle
        )

        val textWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateJoinButton()
            }
        }

        // When there is no such account, both fields start empty and the user must type a name and
        // a bio.
        val account = FlipboardManager.instance.user.getAccount("flipboard")
        fullNameEdit.setText(account?.name)
        // The watcher is added only after setText, so prefilling does not trigger validation by
        // itself.
        fullNameEdit.addTextChangedListener(textWatcher)
        bioEdit.setText(account?.userService?.description)
        bioEdit.addTextChangedListener(textWatcher)

        // This first check sets the button's starting state; if a prefilled field is empty, the
        // "required" error already shows before the user types.
        updateJoinButton()

        joinButton.setOnClickListener { submitJoin(navFrom) }
    }

    /**
     * Besides returning the result, this sets or clears the inline error as a side effect.
     * Whitespace-only input counts as empty. If the limit were 50, a name that is 51 characters
     * after trimming would get the too-long error.
     */
    private fun isFullNameValid(): Boolean {
        val name = fullNameEdit.text.trim()
        when {
            name.isEmpty() -> {
                fullNameInput.error = activity.resources.getString(R.string.fl_account_reason_required)
                return false
            }
            name.length > fullNameMaxLength -> {
                fullNameInput.error = activity.resources.getString(R.string.fl_account_reason_too_long)
                return false
            }
            else -> {
                fullNameInput.error = null
                return true
            }
        }
    }

    /**
     * Applies the same rules as the name check to the bio, with its own length limit and error
     * slot.
     */
    private fun isBioValid(): Boolean {
        val bio = bioEdit.text.trim()
        when {
            bio.isEmpty() -> {
                bioInput.error = activity.resources.getString(R.string.fl_account_reason_required)
                return false
            }
            bio.length > bioMaxLength -> {
                bioInput.error = activity.resources.getString(R.string.fl_account_reason_too_long)
                return false
            }
            else -> {
                bioInput.error = null
                return true
            }
        }
    }

    // Saves the profile first; only after that succeeds is the group joined.
    private fun submitJoin(navFrom: String) {
        // Without a "flipboard" account the click does nothing: the button is not put into loading
        // and no request is sent.
        val flipboardManager = FlipboardManager.instance
        val user = flipboardManager.user
        val account = user.getAccount("flipboard") ?: return

        // Trimmed the same way as in validation, so the saved text matches what was checked. The
        // avatar URL is read at click time.
        val name = fullNameEdit.text?.trim()?.toString()
        val bio = bioEdit.text?.trim()?.toString()
        val imageUrl = avatarHelper.imageUrl

        // The loading state is cleared either in the profile error handler or in the join
        // request's doFinally.
        joinButton.showLoading(activity.resources.getString(R.string.join_group_progress_text))

        // The screen name is sent unchanged; only the name, avatar and bio come from this form.
        flipboardManager.updateUserProfile2(name, imageUrl, bio, account.screenName)
            .bind()
            .autoDispose(activity)
            .doOnComplete {
                UsageEvent.create(
                    UsageEvent.EventAction.click,
                    UsageEvent.EventCategory.general
                )
                    .set(UsageEvent.CommonEventData.type, section.feedType)
                    .set(UsageEvent.CommonEventData.method, "save_profile")
                    .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                    .set(UsageEvent.CommonEventData.nav_from, "complete_profile_modal")
                    .submit()
                // The local account is updated only after the server accepted the profile, so a
                // failed save leaves it untouched.
                account.name = name
                account.userService?.description = bio
                account.profileImageUrl = imageUrl
                // Stays 0 unless doOnNext ran before doFinally. The join_group event therefore
                // reports 1 only when the join target emitted.
                var success = 0
                flipboardManager.service.contentService.getJoinTarget(section.prefs.joinTarget)
                    .subscribeOn(Schedulers.io())
                    .autoDispose(activity)
                    .bind()
                    .doOnNext {
                        joinSuccess()
                        success = 1
                    }
                    .doOnError {
                        // After this toast, doFinally still runs, restores the button and logs the
                        // join with success 0.
                        UiUtils.showShortToastRes(activity, R.string.something_wrong_error_message)
                    }
                    .doFinally {
                        // Runs on completion, on error and on disposal, so the button always
                        // leaves its loading state once the join request ends.
                        joinButton.showContent()
                        UsageEvent.create(
                            UsageEvent.EventAction.join_group,
                            UsageEvent.EventCategory.social
                        )
                            .set(UsageEvent.CommonEventData.type, section.feedType)
                            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                            .set(UsageEvent.CommonEventData.success, success)
                            .set(UsageEvent.CommonEventData.nav_from, navFrom)
                            .submit()
                    }
                    .subscribe(ApiSubscriber())
            }
            .doOnError {
                // A failed profile save stops the flow here: no join is attempted and no
                // join_group event is logged.
                joinButton.showContent()
                UiUtils.showShortToastRes(activity, R.string.updateaccount_failed_title)
            }
            .subscribe(ApiSubscriber())
    }

    // Joining needs a valid name, a valid bio and a chosen avatar.
    private fun updateJoinButton() {
        // The && checks stop at the first failure. While the name is invalid the bio is not
        // rechecked, so its earlier error text stays as it was.
        val enabled = isFullNameValid() && isBioValid() && avatarHelper.imageUrl != null
        // The white_30 color dims the label along with disabling the button.
        joinButton.setTextColor(UiUtils.getColorRes(activity, if (enabled) R.color.white else R.color.white_30))
        joinButton.isEnabled = enabled
    }
}
