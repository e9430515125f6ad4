package app.di;

import logging.CrashLogger;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

/**
 * Returns the CrashLogger that AppModule builds in provideThrowableLogger.
 */
public final class CrashLoggerProvider implements Factory {
    public static CrashLogger provideCrashLogger() {
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideThrowableLogger());
    }
}
