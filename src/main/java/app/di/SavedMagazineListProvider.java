/*
 * Supplies a Function0 returning a List<Magazine>, obtained from AppModule.magazinesSupplier(). It
 * has the same type as MagazineListProvider and differs only in the module method it calls.
 */
package app.di;

import com.flipboard.data.models.Magazine;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

import java.util.List;

import kotlin.jvm.functions.Function0;

public final class SavedMagazineListProvider implements Factory<Function0<List<Magazine>>> {
    @Override
    public Function0<List<Magazine>> get() {
        return provideSavedMagazineList();
    }

    public static SavedMagazineListProvider create() {
        return InstanceHolder.INSTANCE;
    }

    public static Function0<List<Magazine>> provideSavedMagazineList() {
        // The supplier is handed back uninvoked, so the list is obtained only when a caller
        // invokes it.
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.magazinesSupplier());
    }

    private static final class InstanceHolder {
        private static final SavedMagazineListProvider INSTANCE = new SavedMagazineListProvider();
    }
}
