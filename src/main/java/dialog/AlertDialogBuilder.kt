/*
 * A MaterialAlertDialogBuilder subclass whose extra setters return AlertDialogBuilder, so chains
 * keep these methods. Only setTitleRes upper-cases; a title given to setTitle directly keeps its
 * case.
 */
package dialog

import android.content.Context
import androidx.annotation.StringRes
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Locale

/**
 * The app's alert dialog builder: a Material alert dialog builder whose titles set from
 * resources are shown in upper case, as the app's dialog titles are.
 */
open class AlertDialogBuilder(context: Context) : MaterialAlertDialogBuilder(context) {

    fun setTitleRes(@StringRes titleRes: Int): AlertDialogBuilder = apply {
        // Upper-cases in the device's default locale, so "Settings" becomes "SETTINGS".
        setTitle(context.getString(titleRes).uppercase(Locale.getDefault()))
    }

    fun setMessageRes(@StringRes messageRes: Int): AlertDialogBuilder = apply {
        // Hands the resource id to the base builder's own setMessage(Int).
        setMessage(messageRes)
    }

    fun setMessageText(message: CharSequence?): AlertDialogBuilder = apply {
        setMessage(message)
    }
}
