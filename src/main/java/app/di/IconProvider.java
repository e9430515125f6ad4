package app.di;

import Md.p_2;

import android.content.Context;
import android.graphics.drawable.Drawable;

import gb.c_2;
import gb.d_2;

/**
 * Returns an icon loader bound to the given Context, taking a String and an Integer.
 */
public final class IconProvider implements d_2 {
    public static p_2<String, Integer, Drawable> provideIcon(Context context) {
        return c_2.c(AppModule.INSTANCE.provideIconLoader(context));
    }
}
