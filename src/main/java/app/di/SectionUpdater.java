/*
 * Holds a single static factory method and no state; callers pass in all three dependencies.
 */
package app.di;

import android.content.SharedPreferences;

import com.flipboard.branch.BranchHelper;
import com.flipboard.branch.BranchProvider;

import dagger.internal.Preconditions;

/**
 * Builds the Branch session through BranchSdkFactory: Branch itself, or a session that does
 * nothing when the configured minimum app version for Branch is above this one.
 */
public final class SectionUpdater implements ProviderFactory {
    /**
     * Whatever createBranchSession returns is passed through unchanged, except that a null throws
     * here.
     */
    public static BranchProvider create(BranchSdkFactory branchSdkFactory, BranchHelper branchHelper, SharedPreferences sharedPreferences) {
        return Preconditions.checkNotNullFromProvides(branchSdkFactory.createBranchSession(branchHelper, sharedPreferences));
    }
}
