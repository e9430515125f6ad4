package app.di;

import Md.l_2;
import Md.r_2;

import android.content.Context;

import gb.c_2;
import gb.d_2;

/**
 * Returns the login flow, which takes a Context, two strings and a Boolean callback.
 */
public final class ContextActionProvider implements d_2 {
    public static r_2<Context, String, String, l_2<Boolean, zd.O_2>, zd.O_2> provideContextAction() {
        return c_2.c(AppModule.INSTANCE.provideLoginFlow());
    }
}
