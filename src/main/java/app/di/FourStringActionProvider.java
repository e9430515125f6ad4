package app.di;

import Md.s_2;

import android.content.Context;

import gb.c_2;
import gb.d_2;

/**
 * Returns the support email sender, taking a Context followed by four strings.
 */
public final class FourStringActionProvider implements d_2 {
    public static s_2<Context, String, String, String, String, zd.O_2> provideFourStringAction() {
        return c_2.c(AppModule.INSTANCE.provideSupportEmailSender());
    }
}
