package com.flipboard.branch

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.feed.data.BranchDeepLinkProperties
import app.feed.data.BranchLaunchProperties
import kotlinx.coroutines.flow.Flow

interface BranchProvider {

    /**
     * Get referring properties when opened via deep link.
     */
    fun getReferringParams(context: Context): BranchDeepLinkProperties?

    /**
     * Was the app first launched via a deep link?
     */
    fun wasOpenedViaBranch(): Boolean

    /**
     * Return a flow with the deep link intent.
     */
    suspend fun getBranchDeepLink(context: Context, properties: BranchDeepLinkProperties): Flow<Intent>

    /**
     * onSessionInitialized receives null when the session reports an error or the referring params
     * are absent or fail to decode.
     */
    fun handleAppLaunch(activity: Activity, onSessionInitialized: (properties: BranchLaunchProperties?) -> Unit)
}
