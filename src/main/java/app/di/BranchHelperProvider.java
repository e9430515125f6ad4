package app.di;

import com.flipboard.branch.BranchHelper;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

/**
 * Returns the BranchHelper that AppModule builds in provideBranchInstance.
 */
public final class BranchHelperProvider implements Factory {
    public static BranchHelper provideBranch() {
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideBranchInstance());
    }
}
