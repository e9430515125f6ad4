/*
 * Snackbar and Material dialog helpers: dismissIfShown dismisses only a shown snackbar, and titles
 * are upper-cased in the default locale, e.g. "Delete item" becomes "DELETE ITEM".
 */
package app.ads2

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Locale

fun Snackbar.dismissIfShown() {
    if (isShown) {
        dismiss()
    }
}

fun MaterialAlertDialogBuilder.setTitleRes(titleId: Int): MaterialAlertDialogBuilder {
    return setUpperTitle(context.getString(titleId))
}

fun MaterialAlertDialogBuilder.setUpperTitle(title: String): MaterialAlertDialogBuilder {
    return setTitle(title.uppercase(Locale.getDefault()))
}

/**
 * A distinct JVM name keeps this wrapper from clashing with the extension's identical static
 * signature.
 */
@JvmName("setTitleResOf")
fun setTitleRes(builder: MaterialAlertDialogBuilder, titleId: Int): MaterialAlertDialogBuilder = builder.setTitleRes(titleId)

@JvmName("setUpperTitleOf")
fun setUpperTitle(builder: MaterialAlertDialogBuilder, title: String): MaterialAlertDialogBuilder = builder.setUpperTitle(title)
