/*
 * Maps the names that Hilt's entry points ask for onto this component's own abstract methods. The
 * two final overrides forward to activityBuilder and cache, so a subclass implements only those
 * two.
 */
package app.di;

import builders.ActivitySubcomponentBuilder;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.internal.GeneratedComponent;

/**
 * The component that lives as long as an activity's retained view model, across configuration
 * changes (Hilt's activity-retained component). ActivityComponentManager asks it for the builder of
 * each activity component; ActivityRetainedComponentManager asks it for the lifecycle that it
 * clears when the activity finishes.
 */
public abstract class ServiceComponent implements ActivityRetainedComponent, GeneratedComponent,
        ActivityComponentManager.ActivityComponentBuilderEntryPoint,
        HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint {

    /** A new builder of an activity component that shares this retained component. */
    public abstract ActivitySubcomponentBuilder activityBuilder();

    /** The retained lifecycle of this component, one object per component. */
    public abstract ActivityRetainedLifecycle cache();

    /**
     * Each call forwards to activityBuilder, so ActivityComponentManager gets whatever builder
     * that method returns. Because this method is final, the mapping can't be changed apart from
     * activityBuilder.
     */
    @Override
    public final ActivityComponentBuilder activityComponentBuilder() {
        return activityBuilder();
    }

    /**
     * Forwards to cache, so the lifecycle the manager clears is exactly the one that cache
     * returns.
     */
    @Override
    public final ActivityRetainedLifecycle getActivityRetainedLifecycle() {
        return cache();
    }
}
