package app.di;

import okhttp3.Interceptor;

import flipboard.io.RequestLogStore;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

/**
 * Wraps the given RequestLogStore in the logging interceptor that AppModule builds.
 */
public final class IoHandlerWrapperProvider implements Factory {
    public static Interceptor provideIoHandlerWrapper(RequestLogStore logStore) {
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideLoggingInterceptor(logStore));
    }
}
