/*
 * Copies the three link-launch fields of a BranchProperties model into an app-side data class,
 * using an extension function kept in the companion object.
 */
package app.feed.data

import com.flipboard.data.models.BranchProperties

data class BranchLaunchProperties(
    val remoteId: String?,
    val clickedBranchLink: Boolean,
    val referringLink: String?
) {
    companion object {
        fun BranchProperties.fromBranchProperties(): BranchLaunchProperties {
            return BranchLaunchProperties(
                remoteId = remoteId,
                clickedBranchLink = clickedBranchLink,
                referringLink = referringLink
            )
        }
    }
}
