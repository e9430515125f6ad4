/*
 * Supplies a String-to-String function taken from AppModule.provideServiceUsernameLookup(). The
 * stateless factory is shared through the lazily initialized InstanceHolder.
 */
package app.di;

import kotlin.jvm.functions.Function1;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

public final class KeyValueProvider implements Factory<Function1<String, String>> {
    @Override
    public Function1<String, String> get() {
        return provideKeyValue();
    }

    public static KeyValueProvider create() {
        return InstanceHolder.INSTANCE;
    }

    public static Function1<String, String> provideKeyValue() {
        // Only the lookup function is returned; no key is looked up here.
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideServiceUsernameLookup());
    }

    private static final class InstanceHolder {
        private static final KeyValueProvider INSTANCE = new KeyValueProvider();
    }
}
