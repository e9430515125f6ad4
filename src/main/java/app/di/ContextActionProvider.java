/*
 * Supplies a four-argument callback taken from AppModule.provideLoginFlow(): a Context, two
 * Strings and a callback that takes a Boolean. The class holds no state, so one lazily created
 * instance serves every create() call.
 */
package app.di;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

import android.content.Context;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

public final class ContextActionProvider implements Factory<Function4<Context, String, String, Function1<? super Boolean, kotlin.Unit>, kotlin.Unit>> {
    @Override
    public Function4<Context, String, String, Function1<? super Boolean, kotlin.Unit>, kotlin.Unit> get() {
        return provideContextAction();
    }

    public static ContextActionProvider create() {
        return InstanceHolder.INSTANCE;
    }

    public static Function4<Context, String, String, Function1<? super Boolean, kotlin.Unit>, kotlin.Unit> provideContextAction() {
        // checkNotNullFromProvides throws a NullPointerException when the module hands back null,
        // so consumers never receive a null function from here.
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideLoginFlow());
    }

    private static final class InstanceHolder {
        private static final ContextActionProvider INSTANCE = new ContextActionProvider();
    }
}
