/*
 * Hands Dagger the ServiceUrlProvider returned by AppModule.provideServiceDisplayNames() and fails
 * fast on null. The factory is stateless and shared through InstanceHolder.
 */
package app.di;

import app.flip.compose.ServiceUrlProvider;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

public final class SettingsProvider implements Factory<ServiceUrlProvider> {
    @Override
    public ServiceUrlProvider get() {
        // Each call goes back to AppModule; no value is kept here.
        return provideSettings();
    }

    public static SettingsProvider create() {
        return InstanceHolder.INSTANCE;
    }

    public static ServiceUrlProvider provideSettings() {
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideServiceDisplayNames());
    }

    private static final class InstanceHolder {
        private static final SettingsProvider INSTANCE = new SettingsProvider();
    }
}
