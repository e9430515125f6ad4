/*
 * Turns an injected Context into a Function0<String> by passing it to
 * AppModule.provideProfileNameSupplier(). It depends on a Context provider, so create() builds a
 * new factory each time instead of sharing one.
 */
package app.di;

import kotlin.jvm.functions.Function0;

import android.content.Context;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class ContextStringProvider implements Factory<Function0<String>> {
    private final Provider<Context> contextProvider;

    public ContextStringProvider(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public Function0<String> get() {
        // The Context is fetched from its provider only when get() runs, not when the factory is
        // constructed.
        return provideContextString(contextProvider.get());
    }

    public static ContextStringProvider create(Provider<Context> contextProvider) {
        return new ContextStringProvider(contextProvider);
    }

    public static Function0<String> provideContextString(Context context) {
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideProfileNameSupplier(context));
    }
}
