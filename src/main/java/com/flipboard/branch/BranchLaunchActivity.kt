/*
 * Starts a Branch session for the intent that launched it. In the session callback it opens the
 * section for the referring remote id, which is null after a Branch error or when no properties
 * were decoded, and then finishes itself.
 */
package com.flipboard.branch

import android.os.Bundle
import app.feed.data.BranchLaunchProperties
import flipboard.activities.BaseActivity
import javax.inject.Inject

class BranchLaunchActivity : BaseActivity() {
    @Inject lateinit var branchProvider: BranchProvider
    @Inject lateinit var branchHelper: BranchHelper

    /** The Branch provider and helper come from the activity's component. */
    override fun inject() {
        super.inject()
        (generatedComponent() as app.di.ActivityComponent).inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        branchProvider.handleAppLaunch(this, this::launchAfterSession)
    }

    private fun launchAfterSession(properties: BranchLaunchProperties?) {
        startActivity(branchHelper.createSectionIntent(this, properties?.remoteId))
        finish()
    }
}
