/*
 * Each constant bundles the header, subheader and button string resources of one step, so moving
 * to another step swaps all three texts together. The two login-only steps share a header and
 * subheader, and so do the two signup steps; they differ from each other only in the button. Only
 * the signup password step turns on the password length limit.
 */
package flipboard.activities

import androidx.annotation.StringRes
import flipboard.core.R

/**
 * The steps of the e-mail page of the login screen: the e-mail (or username) alone, for signing up
 * or only signing in, then the password for signing in to an account that exists or for a new one.
 * Each has its header, subheader and button texts.
 */
enum class LoginInputState(
    @StringRes val headerTextResId: Int,
    @StringRes val subheaderTextResId: Int,
    @StringRes val buttonTextResId: Int
) {
    /**
     * Both e-mail steps use the same next button; only the password steps name the final action.
     */
    INPUT_EMAIL(R.string.create_account_prompt_title, R.string.fl_account_signup_subheader, R.string.next_button),
    INPUT_EMAIL_LOGIN_ONLY(R.string.login_button, R.string.fl_account_login_subheader, R.string.next_button),
    INPUT_PASSWORD_LOGIN(R.string.login_button, R.string.fl_account_login_subheader, R.string.login_button),
    INPUT_PASSWORD_SIGNUP(R.string.create_account_prompt_title, R.string.fl_account_signup_subheader, R.string.fl_account_create_button_title);

    /** Only a new password must be as long as the config asks; signing in takes any password. */
    val enforcePasswordCharacterLimit: Boolean
        get() = this == INPUT_PASSWORD_SIGNUP
}
