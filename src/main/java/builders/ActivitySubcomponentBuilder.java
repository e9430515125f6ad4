/*
 * A default method maps Hilt's activity(Activity) onto this interface's own setter. An
 * implementing builder therefore needs only setActivity and build.
 */
package builders;

import android.app.Activity;

import app.di.ActivityComponent;

import dagger.hilt.android.internal.builders.ActivityComponentBuilder;

/**
 * Builds the component of one activity. Hilt's ActivityComponentManager asks for it by
 * activity(Activity), which goes to setActivity.
 */
public interface ActivitySubcomponentBuilder extends ActivityComponentBuilder {
    ActivitySubcomponentBuilder setActivity(Activity activity);

    @Override
    ActivityComponent build();

    @Override
    default ActivityComponentBuilder activity(Activity activity) {
        return setActivity(activity);
    }
}
