/*
 * Exposes the CoreConfig from AppModule.provideCoreConfig() to Dagger through one stateless
 * factory instance, and rejects a null result with an exception.
 */
package app.di;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

import core.CoreConfig;

public final class CoreConfigProvider implements Factory<CoreConfig> {
    @Override
    public CoreConfig get() {
        return provideCoreConfig();
    }

    public static CoreConfigProvider create() {
        return InstanceHolder.INSTANCE;
    }

    public static CoreConfig provideCoreConfig() {
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideCoreConfig());
    }

    /**
     * Initialized on first access to InstanceHolder, which happens only inside create().
     */
    private static final class InstanceHolder {
        private static final CoreConfigProvider INSTANCE = new CoreConfigProvider();
    }
}
