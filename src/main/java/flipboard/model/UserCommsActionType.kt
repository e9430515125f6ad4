/*
 * Action kinds, read by Gson from lowercase names; URL and SEQUENCE need a value.
 */
package flipboard.model

import com.google.gson.annotations.SerializedName

enum class UserCommsActionType {
    @SerializedName("url")
    URL,

    @SerializedName("sequence")
    SEQUENCE,

    @SerializedName("custom")
    CUSTOM
}
