package helpers

import androidx.annotation.StringRes
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Locale

/** Dialog building helpers. */
object DialogHelper {
    /** Gives the dialog [titleRes] as its title, upper case as the app's dialog titles are. */
    @JvmStatic
    fun setTitle(builder: MaterialAlertDialogBuilder, @StringRes titleRes: Int): MaterialAlertDialogBuilder =
        builder.setTitle(builder.context.getString(titleRes).uppercase(Locale.getDefault()))
}
