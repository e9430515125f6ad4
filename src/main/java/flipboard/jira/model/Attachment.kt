/*
 * Gson model pairing an attachment's filename with the value under its content key.
 */
package flipboard.jira.model

import flipboard.json.JsonObject2
import com.google.gson.annotations.SerializedName

data class Attachment(
        val filename: String?,
        @SerializedName("content") val jsonUrl: String?
) : JsonObject2()
