package app.di;

import flipboard.io.RequestLogStore;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

/**
 * Returns the RequestLogStore that AppModule builds in provideRequestLogger.
 */
public final class IoHandlerProvider implements Factory {
    public static RequestLogStore provideIoHandler() {
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideRequestLogger());
    }
}
