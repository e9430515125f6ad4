/*
 * Assigns a branch session straight onto a FirstLaunchCoverActivity's branchProvider field,
 * checking neither argument.
 */
package flipboard.activities;

import com.flipboard.branch.BranchProvider;

public final class FirstLaunchCoverBinder {

    public static void setBranchSession(FirstLaunchCoverActivity activity, BranchProvider branchSession) {
        activity.branchProvider = branchSession;
    }
}
