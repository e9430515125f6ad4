/*
 * A stateless factory: its get and the static provideOptions both fetch the preferences object
 * from AppModule on each call.
 */
package app.di;

import preferences.UserSharedPreferences;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

/**
 * Returns the user preferences that the magazine picker keeps its sort order in.
 */
public final class MagazinePickerOptionsProvider implements Factory<UserSharedPreferences> {
    @Override
    public UserSharedPreferences get() {
        return provideOptions();
    }

    public static MagazinePickerOptionsProvider create() {
        // Shares one instance, created on the holder's first use.
        return InstanceHolder.INSTANCE;
    }

    public static UserSharedPreferences provideOptions() {
        // Throws when AppModule returns null rather than passing the null on.
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideUserSharedPreferences());
    }

    private static final class InstanceHolder {
        private static final MagazinePickerOptionsProvider INSTANCE = new MagazinePickerOptionsProvider();
    }
}
