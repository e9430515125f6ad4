/*
 * Holds the properties for a deep link. They are built from a BranchProperties value only when all
 * five of its required fields are present.
 */
package app.feed.data

import com.flipboard.data.models.BranchProperties

data class BranchDeepLinkProperties(
    val remoteId: String,
    val sectionTitle: String,
    val userFromSectionId: String,
    val userFromId: String,
    val userName: String,
    val userImageUrl: String?,
    val desktopUrl: String? = null,
) {
    companion object {
        /**
         * Stops and returns null at the first required field that is null. userImageUrl may stay
         * null, and desktopUrl is never set here, so it keeps its default of null.
         */
        fun BranchProperties.fromBranchProperties(): BranchDeepLinkProperties? {
            return BranchDeepLinkProperties(
                remoteId = remoteId ?: return null,
                sectionTitle = sectionTitle ?: return null,
                userFromSectionId = userFromSectionId ?: return null,
                userFromId = userFromId ?: return null,
                userName = userName ?: return null,
                userImageUrl = userImageUrl,
            )
        }
    }
}
