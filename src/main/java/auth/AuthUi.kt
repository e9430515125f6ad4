/*
 * Two UI helpers: one opens a link inside the app, the other sets a dialog title in upper case.
 */
package auth

import android.content.Context
import app.ads2.Navigation
import dialog.AlertDialogBuilder
import java.util.Locale

/** Opens [url] in the app's web page screen, titled [title]; nothing without a URL. */
fun openUrl(context: Context, title: String?, url: String?, navFrom: String?) {
    // A null, empty or blank URL does nothing and shows no error.
    if (!url.isNullOrBlank()) {
        Navigation.openUrlFragment(context, title, url, navFrom)
    }
}

/** The dialog's title, in upper case as the app's dialog titles are. */
fun AlertDialogBuilder.setDialogTitle(title: CharSequence): AlertDialogBuilder = apply {
    // The device locale's case rules apply to the upper-casing.
    setTitle(title.toString().uppercase(Locale.getDefault()))
}
