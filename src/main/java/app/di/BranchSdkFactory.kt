/*
 * Picks the Branch deep-link implementation from a remote-config preference. It returns the real
 * BranchRepository when Branch is allowed, and otherwise a private no-op that gives an empty or
 * negative result for every call. Callers see only BranchProvider, so either one can be used in
 * its place.
 */
package app.di

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import app.feed.data.BranchDeepLinkProperties
import app.feed.data.BranchLaunchProperties
import versioning.VersionUtils.isAtLeast
import com.flipboard.branch.BranchHelper
import com.flipboard.branch.BranchProvider
import com.flipboard.branch.BranchRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

class BranchSdkFactory {

    /**
     * A missing preference turns Branch on. A stored value turns it on only when
     * isAtLeast("4.3.37", stored) succeeds; otherwise the no-op session is returned.
     */
    fun createBranchSession(branchHelper: BranchHelper, sharedPrefs: SharedPreferences): BranchProvider {
        val minAppVersionForBranchEnabled = sharedPrefs.getString("pref_key_config_string_enable_branch_sdk_min_app_version", null)

        return if (minAppVersionForBranchEnabled == null || isAtLeast("4.3.37", minAppVersionForBranchEnabled)) {
            BranchRepository(branchHelper)
        } else {
            NoOpBranchSession()
        }
    }

    /**
     * handleAppLaunch still calls its callback, with null, so launch code that waits on session
     * setup goes on. getBranchDeepLink emits nothing and completes.
     */
    private class NoOpBranchSession : BranchProvider {

        override suspend fun getBranchDeepLink(context: Context, properties: BranchDeepLinkProperties): Flow<Intent> {
            return emptyFlow()
        }

        override fun handleAppLaunch(activity: Activity, onSessionInitialized: (BranchLaunchProperties?) -> Unit) {
            onSessionInitialized(null)
        }

        override fun wasOpenedViaBranch(): Boolean = false

        override fun getReferringParams(context: Context): Nothing? {
            return null
        }
    }
}
