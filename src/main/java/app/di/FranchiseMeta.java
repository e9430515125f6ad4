/*
 * get and provide both return whatever AppModule gives for the logged-in check, with no caching; a
 * null from AppModule throws.
 */
package app.di;

import kotlin.jvm.functions.Function1;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

/**
 * Returns AppModule's check of whether the user has an account on a service.
 */
public final class FranchiseMeta implements Factory<Function1<String, Boolean>> {
    @Override
    public Function1<String, Boolean> get() {
        return provide();
    }

    public static FranchiseMeta create() {
        // One instance for all callers, created lazily by the holder class.
        return InstanceHolder.INSTANCE;
    }

    public static Function1<String, Boolean> provide() {
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideIsLoggedInToService());
    }

    private static final class InstanceHolder {
        private static final FranchiseMeta INSTANCE = new FranchiseMeta();
    }
}
