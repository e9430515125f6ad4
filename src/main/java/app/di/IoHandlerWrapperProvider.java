package app.di;

import Qf.w_2;

import flipboard.io.RequestLogStore;

import gb.c_2;
import gb.d_2;

/**
 * Wraps the given RequestLogStore in the logging interceptor that AppModule builds.
 */
public final class IoHandlerWrapperProvider implements d_2 {
    public static w_2 provideIoHandlerWrapper(RequestLogStore logStore) {
        return c_2.c(AppModule.INSTANCE.provideLoggingInterceptor(logStore));
    }
}
