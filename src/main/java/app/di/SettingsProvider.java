package app.di;

import app.flip.compose.ServiceUrlProvider;

import gb.c_2;
import gb.d_2;

/**
 * Returns the ServiceUrlProvider that AppModule builds in provideServiceDisplayNames.
 */
public final class SettingsProvider implements d_2 {
    public static ServiceUrlProvider provideSettings() {
        return c_2.c(AppModule.INSTANCE.provideServiceDisplayNames());
    }
}
