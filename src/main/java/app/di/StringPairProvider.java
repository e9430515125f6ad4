/*
 * Passes AppModule.provideSocialActivitySender() through to Dagger with only a null check added.
 * The factory has no fields, so one lazily created instance serves all callers.
 */
package app.di;

import kotlin.jvm.functions.Function2;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

/**
 * Returns the social activity sender, taking two strings and returning Unit.
 */
public final class StringPairProvider implements Factory<Function2<String, String, kotlin.Unit>> {
    @Override
    public Function2<String, String, kotlin.Unit> get() {
        return provideStringPair();
    }

    public static StringPairProvider create() {
        return InstanceHolder.INSTANCE;
    }

    public static Function2<String, String, kotlin.Unit> provideStringPair() {
        // Returns the function without calling it, and throws here if the module returns null.
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideSocialActivitySender());
    }

    private static final class InstanceHolder {
        /**
         * The JVM builds this when InstanceHolder is first loaded, which happens on the first
         * create() call.
         */
        private static final StringPairProvider INSTANCE = new StringPairProvider();
    }
}
