package app.di;

import kotlin.jvm.functions.Function0;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

import java.util.List;

/**
 * Returns the service names supplier; the list is produced when the supplier is invoked.
 */
public final class StringListProvider implements Factory {
    public static Function0<List<String>> provideStringList() {
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideServiceNamesSupplier());
    }
}
