package app.di;

import api.ApiClient;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

/**
 * Despite its name, returns the ApiClient built by provideSettingsConfig from the given
 * preferences.
 */
public final class PreferencesProvider implements Factory {
    public static ApiClient providePreferences(SharedPreferences sharedPreferences) {
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideSettingsConfig(sharedPreferences));
    }
}
