/*
 * Supplies a Function0 returning a List<String>, taken from
 * AppModule.provideServiceNamesSupplier(). The list is produced only when that function is
 * invoked.
 */
package app.di;

import kotlin.jvm.functions.Function0;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

import java.util.List;

public final class StringListProvider implements Factory<Function0<List<String>>> {
    @Override
    public Function0<List<String>> get() {
        return provideStringList();
    }

    public static StringListProvider create() {
        return InstanceHolder.INSTANCE;
    }

    public static Function0<List<String>> provideStringList() {
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideServiceNamesSupplier());
    }

    private static final class InstanceHolder {
        /**
         * Created on first use of InstanceHolder, so every create() returns this same object.
         */
        private static final StringListProvider INSTANCE = new StringListProvider();
    }
}
