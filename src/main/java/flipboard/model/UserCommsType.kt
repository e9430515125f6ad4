/*
 * Lists the four comms types, which Gson maps by their lowercase names. toString lowercases the
 * name, so DIRECT_RESPONSE gives "direct_response".
 */
package flipboard.model

import android.annotation.SuppressLint
import com.google.gson.annotations.SerializedName
import java.util.Locale

enum class UserCommsType {
    @SerializedName("edu") EDU,
    @SerializedName("dialog") DIALOG,
    @SerializedName("tooltip") TOOLTIP,
    @SerializedName("direct_response") DIRECT_RESPONSE;

    @SuppressLint("DefaultLocale")
    override fun toString(): String {
        return super.toString().lowercase(Locale.getDefault())
    }
}
