package app.di;

import logging.CrashLogger;

import gb.c_2;
import gb.d_2;

/**
 * Returns the CrashLogger that AppModule builds in provideThrowableLogger.
 */
public final class CrashLoggerProvider implements d_2 {
    public static CrashLogger provideCrashLogger() {
        return c_2.c(AppModule.INSTANCE.provideThrowableLogger());
    }
}
