/*
 * Builds a share chooser that hands email apps and other apps different extras, through the
 * chooser's per-package replacement extras.
 */
package intents

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Bundle
import flipboard.core.R

/** Helpers for the intents the app hands to other apps. */
object IntentExtras {

    /**
     * Wraps this ACTION_SEND intent in the system's share sheet. Email apps get [emailExtras]
     * (subject and a longer body) in place of the intent's own extras; the other apps that take
     * the intent get [textExtras]. [resultSender] is told which app the user picked.
     */
    fun Intent.toShareChooser(
        context: Context,
        resultSender: IntentSender?,
        textExtras: Bundle,
        emailExtras: Bundle,
    ): Intent {
        val packageManager = context.packageManager
        val replacements = Bundle()
        // Apps that answer a mailto: SENDTO count as email apps; only their package names are
        // kept, for the membership test below.
        val emailApps = packageManager.queryIntentActivities(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), 0)
            .map { it.activityInfo.packageName }
            .toSet()
        // Only apps that resolve this send intent get an entry, so any other target keeps the
        // intent's own extras. Several activities of one package just overwrite the same key with
        // the same bundle.
        for (app in packageManager.queryIntentActivities(this, 0)) {
            val packageName = app.activityInfo.packageName
            replacements.putBundle(packageName, if (packageName in emailApps) emailExtras else textExtras)
        }
        return Intent.createChooser(this, context.getString(R.string.share_button), resultSender).apply {
            // The chooser looks up the picked app's package name in this bundle and merges the
            // bundle it finds into the intent it sends.
            putExtra(Intent.EXTRA_REPLACEMENT_EXTRAS, replacements)
        }
    }
}
