/*
 * A stateless factory: get and provide both call AppModule each time and hand back its supplier,
 * failing if AppModule returns null.
 */
package app.di;

import kotlin.jvm.functions.Function0;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

/**
 * Returns AppModule's supplier of the community guidelines URL; the URL is read from the config when invoked.
 */
public final class DeviceInfoProvider implements Factory<Function0<String>> {
    @Override
    public Function0<String> get() {
        return provide();
    }

    public static DeviceInfoProvider create() {
        // Always the same instance, built when the holder class is first loaded.
        return InstanceHolder.INSTANCE;
    }

    public static Function0<String> provide() {
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideCommunityGuidelinesUrl());
    }

    private static final class InstanceHolder {
        private static final DeviceInfoProvider INSTANCE = new DeviceInfoProvider();
    }
}
