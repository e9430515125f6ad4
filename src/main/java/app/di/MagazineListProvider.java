/*
 * Gives Dagger a Function0 that yields a List<Magazine>, taken from
 * AppModule.contributorMagazinesSupplier(). The list is produced only when that function is
 * invoked, not when get() runs.
 */
package app.di;

import com.flipboard.data.models.Magazine;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

import java.util.List;

import kotlin.jvm.functions.Function0;

public final class MagazineListProvider implements Factory<Function0<List<Magazine>>> {
    @Override
    public Function0<List<Magazine>> get() {
        return provideMagazineList();
    }

    public static MagazineListProvider create() {
        return InstanceHolder.INSTANCE;
    }

    public static Function0<List<Magazine>> provideMagazineList() {
        // The only difference from SavedMagazineListProvider is the module method called here.
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.contributorMagazinesSupplier());
    }

    private static final class InstanceHolder {
        private static final MagazineListProvider INSTANCE = new MagazineListProvider();
    }
}
