package app.di;

import gb.c_2;
import gb.d_2;

import Md.a_2;

/**
 * Returns the email-confirmed supplier from AppModule; its value is read only when invoked.
 */
public final class BooleanProvider implements d_2 {
    public static a_2<Boolean> provideBoolean() {
        return c_2.c(AppModule.INSTANCE.emailConfirmedSupplier());
    }
}
