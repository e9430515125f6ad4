/*
 * Declares the per-activity injection surface. Its abstract inject overloads, one per activity
 * type, are implemented by the generated subclass. Final adapter methods route each listener or
 * consumer callback to the overload for its parameter type. The two Hilt getters return
 * getInjectorFactory() and getFragmentBuilder(), so a subclass supplies only those abstract
 * methods and cannot change the routing.
 */
package app.di;

import builders.FragmentSubcomponentBuilder;

import com.flipboard.branch.BranchLaunchActivity;
import com.flipboard.composeBridge.ComposeBridgeActivity;

import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponent;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.AccountLoginListener;
import flipboard.activities.ActivityConsumer;
import flipboard.activities.DetailActivity;
import flipboard.activities.DetailInjector;
import flipboard.activities.FirstLaunchCoverActivity;
import flipboard.activities.FirstLaunchCoverListener;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.FlipboardLocalTvActivity;
import flipboard.activities.FlipboardLocalTvInjector;
import flipboard.activities.RecommendedFollowActivity;
import flipboard.activities.RecommendedFollowInjector;
import flipboard.activities.SectionActivity;
import flipboard.activities.SectionInjector;
import flipboard.activities.TopicPickerActivity;
import flipboard.activities.TopicPickerCallback;

import flipboard.jira.ReportIssueActivity;
import flipboard.jira.ReportIssueInjector;

/**
 * The component of one activity, as ActivityComponentManager.generatedComponent() returns it. The
 * activities' injecting bases cast it to their injector interface and pass themselves in; every one
 * of those calls ends in the inject overload for that activity. Hilt's view-model factories and
 * FragmentComponentManager ask it for the view-model factory and the fragment component builder.
 */
public abstract class ActivityComponent implements dagger.hilt.android.components.ActivityComponent,
        GeneratedComponent,
        DefaultViewModelFactories.ActivityEntryPoint,
        FragmentComponentManager.FragmentComponentBuilderEntryPoint,
        ActivityConsumer,
        AccountLoginListener,
        DetailInjector,
        FirstLaunchCoverListener,
        FlipboardLocalTvInjector,
        RecommendedFollowInjector,
        SectionInjector,
        TopicPickerCallback,
        ReportIssueInjector {

    @Override
    public abstract void inject(DetailActivity detailActivity);

    /**
     * BranchLaunchActivity and ComposeBridgeActivity have no adapter here, so they are injected
     * only by callers that hold this class's type.
     */
    public abstract void inject(BranchLaunchActivity branchLaunchActivity);

    public abstract void inject(TopicPickerActivity topicPickerActivity);

    public abstract void inject(FirstLaunchCoverActivity firstLaunchCoverActivity);

    @Override
    public abstract void inject(ReportIssueActivity reportIssueActivity);

    @Override
    public abstract void inject(SectionActivity sectionActivity);

    @Override
    public abstract void inject(FlipboardLocalTvActivity flipboardLocalTvActivity);

    public abstract void inject(FlipboardActivity flipboardActivity);

    public abstract void inject(AccountLoginActivity accountLoginActivity);

    @Override
    public abstract void inject(RecommendedFollowActivity recommendedFollowActivity);

    public abstract void inject(ComposeBridgeActivity composeBridgeActivity);

    /** The factory of the activity's Hilt view models, with their keys and a view-model builder. */
    public abstract DefaultViewModelFactories.InternalFactoryFactory getInjectorFactory();

    /** A new builder of a fragment component under this activity component. */
    public abstract FragmentSubcomponentBuilder getFragmentBuilder();

    /**
     * The parameter's static type is FlipboardActivity, so Java's overload resolution binds this
     * call to inject(FlipboardActivity), even when the object is a subclass with its own overload.
     */
    @Override
    public final void consume(FlipboardActivity flipboardActivity) {
        inject(flipboardActivity);
    }

    /**
     * Logging in needs no other work here: the callback only injects the activity it receives.
     */
    @Override
    public final void onAccountLogin(AccountLoginActivity accountLoginActivity) {
        inject(accountLoginActivity);
    }

    /**
     * Same pattern: the cover activity's callback resolves to inject(FirstLaunchCoverActivity).
     */
    @Override
    public final void onCoverAction(FirstLaunchCoverActivity activity) {
        inject(activity);
    }

    /**
     * The TopicPickerCallback callback resolves to inject(TopicPickerActivity).
     */
    @Override
    public final void accept(TopicPickerActivity activity) {
        inject(activity);
    }

    /**
     * Hilt's view-model factories reach this entry point, which returns the factory from
     * getInjectorFactory() unchanged.
     */
    @Override
    public final DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
        return getInjectorFactory();
    }

    /**
     * The FragmentSubcomponentBuilder is handed out as Hilt's FragmentComponentBuilder, so it has
     * to be a subtype of it for this return to compile.
     */
    @Override
    public final FragmentComponentBuilder fragmentComponentBuilder() {
        return getFragmentBuilder();
    }
}
