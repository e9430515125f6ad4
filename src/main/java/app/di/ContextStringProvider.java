package app.di;

import Md.a_2;

import android.content.Context;

import gb.c_2;
import gb.d_2;

/**
 * Returns a profile name supplier bound to the Context passed in here.
 */
public final class ContextStringProvider implements d_2 {
    public static a_2<String> provideContextString(Context context) {
        return c_2.c(AppModule.INSTANCE.provideProfileNameSupplier(context));
    }
}
