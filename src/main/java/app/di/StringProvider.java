/*
 * Supplies a Function0<String> from AppModule.userEmailSupplier(). The string is read only when
 * the function is invoked, and the stateless factory is shared.
 */
package app.di;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

import kotlin.jvm.functions.Function0;

public final class StringProvider implements Factory<Function0<String>> {
    @Override
    public Function0<String> get() {
        return provideString();
    }

    public static StringProvider create() {
        return InstanceHolder.INSTANCE;
    }

    public static Function0<String> provideString() {
        // A null from the module throws here rather than being injected.
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.userEmailSupplier());
    }

    private static final class InstanceHolder {
        private static final StringProvider INSTANCE = new StringProvider();
    }
}
