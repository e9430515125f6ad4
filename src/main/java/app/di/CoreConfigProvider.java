package app.di;

import gb.c_2;
import gb.d_2;

import core.CoreConfig;

/**
 * Returns the CoreConfig that AppModule builds in provideCoreConfig.
 */
public final class CoreConfigProvider implements d_2 {
    public static CoreConfig provideCoreConfig() {
        return c_2.c(AppModule.INSTANCE.provideCoreConfig());
    }
}
