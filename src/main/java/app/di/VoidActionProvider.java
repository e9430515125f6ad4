/*
 * Supplies the no-argument Function0<Unit> returned by AppModule.provideUserSyncer(). Dagger
 * receives the action itself, which runs only when a caller invokes it.
 */
package app.di;

import kotlin.jvm.functions.Function0;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

public final class VoidActionProvider implements Factory<Function0<kotlin.Unit>> {
    @Override
    public Function0<kotlin.Unit> get() {
        return provideVoidAction();
    }

    public static VoidActionProvider create() {
        return InstanceHolder.INSTANCE;
    }

    public static Function0<kotlin.Unit> provideVoidAction() {
        // Throws if the module returns null, and each call asks the module again.
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideUserSyncer());
    }

    private static final class InstanceHolder {
        private static final VoidActionProvider INSTANCE = new VoidActionProvider();
    }
}
