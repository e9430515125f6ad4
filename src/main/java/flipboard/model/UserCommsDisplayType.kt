/*
 * Ways a user message can be shown, which Gson reads from the snake_case names in the annotations.
 */
package flipboard.model

import android.annotation.SuppressLint
import com.google.gson.annotations.SerializedName
import java.util.Locale

enum class UserCommsDisplayType {
    @SerializedName("hint")
    HINT,

    @SerializedName("full_screen")
    FULL_SCREEN,

    @SerializedName("slide_up_sheet")
    SLIDE_UP_SHEET,

    @SerializedName("toast")
    TOAST,

    @SerializedName("snackbar")
    SNACKBAR;

    @SuppressLint("DefaultLocale")
    override fun toString(): String {
        // The constant's name is lowercased, so FULL_SCREEN gives full_screen, the same text as
        // its JSON name.
        return super.toString().lowercase(Locale.getDefault())
    }
}
