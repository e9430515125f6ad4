/*
 * Forwards the function from AppModule.provideAlertShower() to Dagger after a null check. The
 * factory holds no state, so a single instance is reached through create().
 */
package app.di;

import kotlin.jvm.functions.Function3;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

/**
 * Returns the alert shower, which takes three strings and returns Unit.
 */
public final class TripleStringProvider implements Factory<Function3<String, String, String, kotlin.Unit>> {
    @Override
    public Function3<String, String, String, kotlin.Unit> get() {
        return provideTripleString();
    }

    public static TripleStringProvider create() {
        return InstanceHolder.INSTANCE;
    }

    public static Function3<String, String, String, kotlin.Unit> provideTripleString() {
        // The returned function is not invoked here, so nothing happens until a caller supplies
        // its three strings.
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideAlertShower());
    }

    private static final class InstanceHolder {
        /**
         * The JVM initializes this holder once, on first access, with no explicit locking.
         */
        private static final TripleStringProvider INSTANCE = new TripleStringProvider();
    }
}
