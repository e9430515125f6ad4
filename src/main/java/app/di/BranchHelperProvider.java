package app.di;

import com.flipboard.branch.BranchHelper;

import gb.c_2;
import gb.d_2;

/**
 * Returns the BranchHelper that AppModule builds in provideBranchInstance.
 */
public final class BranchHelperProvider implements d_2 {
    public static BranchHelper provideBranch() {
        return c_2.c(AppModule.INSTANCE.provideBranchInstance());
    }
}
