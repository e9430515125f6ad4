/*
 * Maps Hilt's entry-point interfaces and the app's own onto the component's abstract getters. Each
 * final override forwards to exactly one abstract method that the generated component implements.
 * Whichever name a caller uses, it gets the same binding, and a subclass can change the result
 * only through the abstract method.
 */
package app.di;

import builders.ServiceSubcomponentBuilder;

import app.magazine.DataSource;

import com.flipboard.customFeed.WebdomainRepository;
import com.flipboard.share.ShareRepository;

import customfeed.WebdomainHelper;

import flipboard.gui.section.FeedActionsHandler;

import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import flap.FlapService;

import java.util.Set;

/**
 * The application-wide (singleton) component, as the application's generatedComponent() returns
 * it. Hilt reaches it through EntryPoints: ActivityRetainedComponentManager asks it for the
 * retained-component builder, FragmentGetContextFix for its flag set, and the app's own entry
 * points (WebdomainHelper.DaoProvider, FeedActionsHandler.ShareProvider) for their objects. Each entry-point method goes to the
 * component's own method of the same meaning.
 */
public abstract class AppComponentBase implements SingletonComponent, GeneratedComponent, AppInjector,
        HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
        FragmentGetContextFix.FragmentGetContextFixEntryPoint,
        WebdomainHelper.DaoProvider, FeedActionsHandler.ShareProvider {

    /** The values bound for the fragment getContext() fix flag; empty leaves the fix disabled. */
    public abstract Set<Boolean> emptyBooleanSet();

    public abstract DataSource dataSource();

    public abstract WebdomainRepository webdomainRepository();

    public abstract ShareRepository shareRepository();

    public abstract FlapService flapService();

    /** A new builder of the component retained across an activity's configuration changes. */
    public abstract ServiceSubcomponentBuilder serviceBuilder();

    /**
     * The ServiceSubcomponentBuilder is returned as Hilt's ActivityRetainedComponentBuilder, so it
     * must be a subtype of it. Every retained component is started from serviceBuilder().
     */
    @Override
    public final ActivityRetainedComponentBuilder retainedComponentBuilder() {
        return serviceBuilder();
    }

    /**
     * Forwarded unchanged: whatever emptyBooleanSet holds decides the getContext fix for every
     * fragment.
     */
    @Override
    public final Set<Boolean> getDisableFragmentGetContextFix() {
        return emptyBooleanSet();
    }

    /**
     * WebdomainHelper.DaoProvider's getDao hands out the WebdomainRepository binding itself.
     */
    @Override
    public final WebdomainRepository getDao() {
        return webdomainRepository();
    }

    /**
     * FeedActionsHandler.ShareProvider's getShareService hands out the ShareRepository binding.
     */
    @Override
    public final ShareRepository getShareService() {
        return shareRepository();
    }
}
