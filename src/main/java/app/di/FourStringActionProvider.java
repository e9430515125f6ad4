/*
 * Supplies a five-argument action, a Context and four Strings, obtained from
 * AppModule.provideSupportEmailSender(). The factory takes no dependencies, so create() always
 * returns the one instance held in InstanceHolder.
 */
package app.di;

import kotlin.jvm.functions.Function5;

import android.content.Context;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

public final class FourStringActionProvider implements Factory<Function5<Context, String, String, String, String, kotlin.Unit>> {
    @Override
    public Function5<Context, String, String, String, String, kotlin.Unit> get() {
        return provideFourStringAction();
    }

    public static FourStringActionProvider create() {
        return InstanceHolder.INSTANCE;
    }

    public static Function5<Context, String, String, String, String, kotlin.Unit> provideFourStringAction() {
        // The function itself is returned, not invoked; whoever injects it calls it with its five
        // arguments.
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideSupportEmailSender());
    }

    private static final class InstanceHolder {
        private static final FourStringActionProvider INSTANCE = new FourStringActionProvider();
    }
}
