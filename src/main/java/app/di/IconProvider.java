package app.di;

import kotlin.jvm.functions.Function2;

import android.content.Context;
import android.graphics.drawable.Drawable;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

/**
 * Returns an icon loader bound to the given Context, taking a String and an Integer.
 */
public final class IconProvider implements Factory {
    public static Function2<String, Integer, Drawable> provideIcon(Context context) {
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideIconLoader(context));
    }
}
