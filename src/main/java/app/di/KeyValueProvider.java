package app.di;

import kotlin.jvm.functions.Function1;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

/**
 * Returns the service username lookup, mapping one String key to a String.
 */
public final class KeyValueProvider implements Factory {
    public static Function1<String, String> provideKeyValue() {
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideServiceUsernameLookup());
    }
}
