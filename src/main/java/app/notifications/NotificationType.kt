/*
 * Maps each notification kind to its lowercase JSON name through Gson's SerializedName, so the
 * constant names and the wire names are kept apart.
 */
package app.notifications

import com.google.gson.annotations.SerializedName

/**
 * What a notification item (type "notification") tells the user about; the JSON holds the
 * lowercase name. An unknown kind reads as null.
 */
enum class NotificationType {
    @SerializedName("like") LIKE,
    @SerializedName("comment") COMMENT,
    @SerializedName("reply") REPLY,
    @SerializedName("mention") MENTION,
    @SerializedName("follow") FOLLOW,
    @SerializedName("flip") FLIP,
}
