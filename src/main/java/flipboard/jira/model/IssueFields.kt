/*
 * Gson model of an issue's content; components, labels and attachments may be null, and
 * attachments, read from key attachment, defaults to null.
 */
package flipboard.jira.model

import flipboard.json.JsonObject2
import com.google.gson.annotations.SerializedName

class IssueFields(
        val project: Field,
        val components: List<Field>?,
        val labels: List<String>?,
        val issuetype : Field,
        val reporter: Field,
        val summary: String,
        val description: String,
        @SerializedName("attachment") val attachments: List<Attachment>? = null
) : JsonObject2()
