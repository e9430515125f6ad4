package app.di;

import kotlin.jvm.functions.Function5;

import android.content.Context;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

/**
 * Returns the support email sender, taking a Context followed by four strings.
 */
public final class FourStringActionProvider implements Factory {
    public static Function5<Context, String, String, String, String, kotlin.Unit> provideFourStringAction() {
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideSupportEmailSender());
    }
}
