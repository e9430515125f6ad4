/*
 * A default method maps Hilt's savedStateHandleHolder call onto setServiceModule. An
 * implementation therefore supplies only that setter and build, which returns the
 * ServiceComponent.
 */
package builders;

import app.di.ServiceComponent;

import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;

/**
 * Builds the component that outlives configuration changes of an activity (Hilt's activity-retained
 * component). Hilt's ActivityRetainedComponentManager hands it the activity's
 * SavedStateHandleHolder through savedStateHandleHolder, which goes to setServiceModule.
 */
public interface ServiceSubcomponentBuilder extends ActivityRetainedComponentBuilder {
    /**
     * Returns the builder so that calls can be chained before build.
     */
    ServiceSubcomponentBuilder setServiceModule(SavedStateHandleHolder serviceModule);

    @Override
    ServiceComponent build();

    @Override
    default ActivityRetainedComponentBuilder savedStateHandleHolder(SavedStateHandleHolder savedStateHandleHolder) {
        return setServiceModule(savedStateHandleHolder);
    }
}
