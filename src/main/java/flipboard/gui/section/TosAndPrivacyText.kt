/*
 * Formats the terms string with both URLs from the current config, renders it as HTML and makes
 * its links tappable.
 */
package flipboard.gui.section

import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.core.text.HtmlCompat
import flipboard.core.R
import flipboard.service.ConfigManager

/**
 * "By continuing, you agree to the Terms of Use and Privacy Policy", each a link to its page from
 * the config. [navFrom] names the screen the text is on.
 */
fun TextView.setTosAndPrivacyText(navFrom: String?) {
    val config = ConfigManager.config
    val html = context.getString(R.string.first_launch_category_picker_terms_format, config.termsOfUseURLString, config.privacyPolicyURLString)
    text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
    // Without LinkMovementMethod the parsed links would show but would not respond to taps.
    movementMethod = LinkMovementMethod.getInstance()
}
