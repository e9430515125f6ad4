/*
 * Holds one linked third-party account as a JSON-mapped data class. profileImageUrl has no storage
 * of its own: it reads and writes through profileImage.
 */
package flipboard.model

import flipboard.json.JsonObject

/**
 * Container object defining a linked 3rd-party service in the user's account
 */
data class UserService(
        val email: String? = null,
        var name: String? = null,
        val profileURL: String? = null,
        val remoteid: String?,
        var screenname: String? = null,
        val service: String? = null,
        val userid: String? = null,
        var confirmedEmail: Boolean = false,
        val createdTime: Long = 0,
        val cookies: MutableList<Cookie>?,
        var profileImage: Image? = null,
        val profileSection: FeedSection?,
        var description: String? = null) : JsonObject() {

    var profileImageUrl: String?
        get() {
            return profileImage?.image
        }
        set(value) {
            // Null, empty or whitespace-only values clear profileImage. Any other value replaces
            // the whole Image with a new one whose other constructor arguments are null.
            profileImage = if (value.isNullOrBlank()) null else Image(null, value, null, null, null, null)
        }
}
