/*
 * Gives Dagger the CrashLogger produced by AppModule.provideThrowableLogger(). get() and the
 * static provideCrashLogger() return the same thing, and the static one can be called without a
 * factory instance.
 */
package app.di;

import logging.CrashLogger;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

public final class CrashLoggerProvider implements Factory<CrashLogger> {
    @Override
    public CrashLogger get() {
        return provideCrashLogger();
    }

    public static CrashLoggerProvider create() {
        return InstanceHolder.INSTANCE;
    }

    public static CrashLogger provideCrashLogger() {
        // Throws if the module returns null.
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideThrowableLogger());
    }

    private static final class InstanceHolder {
        private static final CrashLoggerProvider INSTANCE = new CrashLoggerProvider();
    }
}
