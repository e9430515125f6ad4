package app.di;

import gb.c_2;
import gb.d_2;

import Md.a_2;

/**
 * Returns the user email supplier from AppModule; its value is read only when invoked.
 */
public final class StringProvider implements d_2 {
    public static a_2<String> provideString() {
        return c_2.c(AppModule.INSTANCE.userEmailSupplier());
    }
}
