/*
 * Wraps a branch session into a new AccountLoginActivity.AccountLoginState on each create call,
 * within the ProviderFactory type.
 */
package flipboard.activities;

import com.flipboard.branch.BranchProvider;

import app.di.ProviderFactory;

/**
 * Builds AccountLoginActivity.AccountLoginState instances around a branch session.
 */
public final class AccountLoginRowFactory implements ProviderFactory {

    /**
     * Static, so callers need no factory instance; every call returns a fresh object.
     */
    public static AccountLoginActivity.AccountLoginState create(BranchProvider branchSession) {
        return new AccountLoginActivity.AccountLoginState(branchSession);
    }
}
