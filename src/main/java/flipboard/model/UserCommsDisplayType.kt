package flipboard.model

import android.annotation.SuppressLint
import serialization.JsonName
import java.util.Locale

enum class UserCommsDisplayType {
    @JsonName("hint")
    HINT,

    @JsonName("full_screen")
    FULL_SCREEN,

    @JsonName("slide_up_sheet")
    SLIDE_UP_SHEET,

    @JsonName("toast")
    TOAST,

    @JsonName("snackbar")
    SNACKBAR;

    @SuppressLint("DefaultLocale")
    override fun toString(): String {
        // Gives the lowercase constant name, e.g. FULL_SCREEN becomes "full_screen", matching the
        // JSON names; the default locale is used for lowercasing.
        return super.toString().lowercase(Locale.getDefault())
    }
}
