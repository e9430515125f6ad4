package app.di;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

import core.CoreConfig;

/**
 * Returns the CoreConfig that AppModule builds in provideCoreConfig.
 */
public final class CoreConfigProvider implements Factory {
    public static CoreConfig provideCoreConfig() {
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideCoreConfig());
    }
}
