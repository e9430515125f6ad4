/*
 * Hands Dagger the BranchHelper returned by AppModule.provideBranchInstance(), and throws rather
 * than return null.
 */
package app.di;

import com.flipboard.branch.BranchHelper;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

public final class BranchHelperProvider implements Factory<BranchHelper> {
    @Override
    public BranchHelper get() {
        // No field holds the result, so each get() goes back to AppModule for the value.
        return provideBranch();
    }

    public static BranchHelperProvider create() {
        return InstanceHolder.INSTANCE;
    }

    public static BranchHelper provideBranch() {
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideBranchInstance());
    }

    private static final class InstanceHolder {
        private static final BranchHelperProvider INSTANCE = new BranchHelperProvider();
    }
}
