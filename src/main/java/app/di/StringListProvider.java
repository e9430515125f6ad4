package app.di;

import Md.a_2;

import gb.c_2;
import gb.d_2;

import java.util.List;

/**
 * Returns the service names supplier; the list is produced when the supplier is invoked.
 */
public final class StringListProvider implements d_2 {
    public static a_2<List<String>> provideStringList() {
        return c_2.c(AppModule.INSTANCE.provideServiceNamesSupplier());
    }
}
