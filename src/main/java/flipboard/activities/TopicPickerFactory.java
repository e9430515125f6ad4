package flipboard.activities;

import com.flipboard.branch.BranchProvider;

import dependencies.Factory;

public final class TopicPickerFactory implements Factory {
    /**
     * Builds a fresh view model each call, passing the branch provider straight through.
     */
    public static TopicPickerActivity.TopicPickerViewModel create(BranchProvider branchServiceProvider) {
        return new TopicPickerActivity.TopicPickerViewModel(branchServiceProvider);
    }
}
