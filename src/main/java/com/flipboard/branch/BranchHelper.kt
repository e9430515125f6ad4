package com.flipboard.branch

import android.content.Context
import android.content.Intent
import app.feed.data.BranchDeepLinkProperties

/**
 * BranchHelper - platform callbacks used by the Branch repository.
 */
interface BranchHelper {

    /**
     * Used by Branch repository to know if Deep Linking is enabled or not.
     */
    fun isDeepLinkEnabled(): Boolean

    /**
     * Called with the remote id and referring link of every successfully parsed launch.
     */
    fun saveReferral(remoteId: String, referringLink: String)

    /**
     * sectionIdToOpen is null when no launch properties were parsed.
     */
    fun createSectionIntent(context: Context, sectionIdToOpen: String?): Intent

    fun createLinkIntent(context: Context, branchUrl: String, properties: BranchDeepLinkProperties): Intent

}
