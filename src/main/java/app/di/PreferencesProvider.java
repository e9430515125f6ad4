package app.di;

import api.ApiClient;

import android.content.SharedPreferences;

import gb.c_2;
import gb.d_2;

/**
 * Despite its name, returns the ApiClient built by provideSettingsConfig from the given
 * preferences.
 */
public final class PreferencesProvider implements d_2 {
    public static ApiClient providePreferences(SharedPreferences sharedPreferences) {
        return c_2.c(AppModule.INSTANCE.provideSettingsConfig(sharedPreferences));
    }
}
