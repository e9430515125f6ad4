package app.di;

import Md.l_2;

import gb.c_2;
import gb.d_2;

/**
 * Returns the service username lookup, mapping one String key to a String.
 */
public final class KeyValueProvider implements d_2 {
    public static l_2<String, String> provideKeyValue() {
        return c_2.c(AppModule.INSTANCE.provideServiceUsernameLookup());
    }
}
