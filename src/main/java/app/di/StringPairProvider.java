package app.di;

import Md.p_2;

import gb.c_2;
import gb.d_2;

/**
 * Returns the social activity sender, taking two strings and returning O_2.
 */
public final class StringPairProvider implements d_2 {
    public static p_2<String, String, zd.O_2> provideStringPair() {
        return c_2.c(AppModule.INSTANCE.provideSocialActivitySender());
    }
}
