/*
 * Returns the RequestLogStore from AppModule.provideRequestLogger() to Dagger and throws on null.
 * IoHandlerWrapperProvider and ServiceProvider consume this same type.
 */
package app.di;

import flipboard.io.RequestLogStore;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

public final class IoHandlerProvider implements Factory<RequestLogStore> {
    @Override
    public RequestLogStore get() {
        // No caching here: each call asks AppModule again.
        return provideIoHandler();
    }

    public static IoHandlerProvider create() {
        return InstanceHolder.INSTANCE;
    }

    public static RequestLogStore provideIoHandler() {
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideRequestLogger());
    }

    private static final class InstanceHolder {
        private static final IoHandlerProvider INSTANCE = new IoHandlerProvider();
    }
}
