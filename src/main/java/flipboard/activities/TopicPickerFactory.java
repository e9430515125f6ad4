/*
 * Creates TopicPickerActivity's view model from a BranchProvider through a static method; the
 * class implements ProviderFactory.
 */
package flipboard.activities;

import com.flipboard.branch.BranchProvider;

import app.di.ProviderFactory;

public final class TopicPickerFactory implements ProviderFactory {
    public static TopicPickerActivity.TopicPickerViewModel create(BranchProvider branchServiceProvider) {
        return new TopicPickerActivity.TopicPickerViewModel(branchServiceProvider);
    }
}
