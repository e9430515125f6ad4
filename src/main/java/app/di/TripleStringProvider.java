package app.di;

import kotlin.jvm.functions.Function3;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

/**
 * Returns the alert shower, which takes three strings and returns Unit.
 */
public final class TripleStringProvider implements Factory {
    public static Function3<String, String, String, kotlin.Unit> provideTripleString() {
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideAlertShower());
    }
}
