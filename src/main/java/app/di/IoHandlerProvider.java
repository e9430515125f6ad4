package app.di;

import flipboard.io.RequestLogStore;

import gb.c_2;
import gb.d_2;

/**
 * Returns the RequestLogStore that AppModule builds in provideRequestLogger.
 */
public final class IoHandlerProvider implements d_2 {
    public static RequestLogStore provideIoHandler() {
        return c_2.c(AppModule.INSTANCE.provideRequestLogger());
    }
}
