package app.di;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

import android.content.Context;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

/**
 * Returns the login flow, which takes a Context, two strings and a Boolean callback.
 */
public final class ContextActionProvider implements Factory {
    public static Function4<Context, String, String, Function1<Boolean, kotlin.Unit>, kotlin.Unit> provideContextAction() {
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideLoginFlow());
    }
}
