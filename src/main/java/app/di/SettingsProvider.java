package app.di;

import app.flip.compose.ServiceUrlProvider;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

/**
 * Returns the ServiceUrlProvider that AppModule builds in provideServiceDisplayNames.
 */
public final class SettingsProvider implements Factory {
    public static ServiceUrlProvider provideSettings() {
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideServiceDisplayNames());
    }
}
