/*
 * Static setters that hand a BranchLaunchActivity its provider and helper by writing its fields
 * directly.
 */
package com.flipboard.branch

/**
 * Sets the injected fields of a [BranchLaunchActivity].
 */
object BranchLaunchInjector {
    @JvmStatic
    fun injectBranchProvider(instance: BranchLaunchActivity, branchProvider: BranchProvider) {
        instance.branchProvider = branchProvider
    }

    @JvmStatic
    fun injectBranchHelper(instance: BranchLaunchActivity, branchHelper: BranchHelper) {
        instance.branchHelper = branchHelper
    }
}
