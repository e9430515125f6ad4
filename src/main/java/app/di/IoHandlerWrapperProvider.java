/*
 * Produces an OkHttp Interceptor by handing a RequestLogStore to
 * AppModule.provideLoggingInterceptor(). The store comes from an injected provider, so each
 * create() makes a new factory rather than returning a shared singleton.
 */
package app.di;

import okhttp3.Interceptor;

import flipboard.io.RequestLogStore;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class IoHandlerWrapperProvider implements Factory<Interceptor> {
    private final Provider<RequestLogStore> logStoreProvider;

    public IoHandlerWrapperProvider(Provider<RequestLogStore> logStoreProvider) {
        this.logStoreProvider = logStoreProvider;
    }

    @Override
    public Interceptor get() {
        // The log store is pulled from its provider only when an interceptor is requested, and
        // every get() builds through the module again.
        return provideIoHandlerWrapper(logStoreProvider.get());
    }

    public static IoHandlerWrapperProvider create(Provider<RequestLogStore> logStoreProvider) {
        return new IoHandlerWrapperProvider(logStoreProvider);
    }

    public static Interceptor provideIoHandlerWrapper(RequestLogStore logStore) {
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideLoggingInterceptor(logStore));
    }
}
