/*
 * Produces an ApiClient by passing SharedPreferences to AppModule.provideSettingsConfig(). The
 * SharedPreferences come from an injected provider and are read only when get() is called, and
 * each create() makes a new factory.
 */
package app.di;

import api.ApiClient;

import android.content.SharedPreferences;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class PreferencesProvider implements Factory<ApiClient> {
    private final Provider<SharedPreferences> sharedPreferencesProvider;

    public PreferencesProvider(Provider<SharedPreferences> sharedPreferencesProvider) {
        this.sharedPreferencesProvider = sharedPreferencesProvider;
    }

    @Override
    public ApiClient get() {
        return providePreferences(sharedPreferencesProvider.get());
    }

    public static PreferencesProvider create(Provider<SharedPreferences> sharedPreferencesProvider) {
        return new PreferencesProvider(sharedPreferencesProvider);
    }

    public static ApiClient providePreferences(SharedPreferences sharedPreferences) {
        // The static form lets callers supply SharedPreferences directly, without going through
        // the provider.
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideSettingsConfig(sharedPreferences));
    }
}
