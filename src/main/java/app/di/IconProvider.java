/*
 * Builds a Function2 that maps a String and an Integer to a Drawable by passing the injected
 * Context to AppModule.provideIconLoader(). It holds a Context provider, so each create() call
 * gives a fresh factory.
 */
package app.di;

import kotlin.jvm.functions.Function2;

import android.content.Context;
import android.graphics.drawable.Drawable;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class IconProvider implements Factory<Function2<String, Integer, Drawable>> {
    private final Provider<Context> contextProvider;

    public IconProvider(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public Function2<String, Integer, Drawable> get() {
        // The Context is resolved at every get(), so the loader is built against whatever Context
        // the provider yields at that moment.
        return provideIcon(contextProvider.get());
    }

    public static IconProvider create(Provider<Context> contextProvider) {
        return new IconProvider(contextProvider);
    }

    public static Function2<String, Integer, Drawable> provideIcon(Context context) {
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideIconLoader(context));
    }
}
