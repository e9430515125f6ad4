package app.di;

import kotlin.jvm.functions.Function0;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

/**
 * Returns the user syncer, which runs only when the returned supplier is invoked.
 */
public final class VoidActionProvider implements Factory {
    public static Function0<kotlin.Unit> provideVoidAction() {
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideUserSyncer());
    }
}
