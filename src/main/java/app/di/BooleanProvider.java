/*
 * Supplies Dagger with the Function0<Boolean> returned by AppModule.emailConfirmedSupplier(), and
 * throws instead of passing on a null.
 */
package app.di;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

import kotlin.jvm.functions.Function0;

public final class BooleanProvider implements Factory<Function0<Boolean>> {
    @Override
    public Function0<Boolean> get() {
        // Nothing is cached here, so each call asks AppModule again.
        return provideBoolean();
    }

    public static BooleanProvider create() {
        // The shared instance is built the first time InstanceHolder is touched, so every create()
        // returns the same stateless object.
        return InstanceHolder.INSTANCE;
    }

    public static Function0<Boolean> provideBoolean() {
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.emailConfirmedSupplier());
    }

    private static final class InstanceHolder {
        private static final BooleanProvider INSTANCE = new BooleanProvider();
    }
}
