package app.di;

import kotlin.jvm.functions.Function0;

import android.content.Context;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

/**
 * Returns a profile name supplier bound to the Context passed in here.
 */
public final class ContextStringProvider implements Factory {
    public static Function0<String> provideContextString(Context context) {
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideProfileNameSupplier(context));
    }
}
