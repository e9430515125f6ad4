package app.di;

import com.flipboard.data.models.Magazine;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

import java.util.List;

import kotlin.jvm.functions.Function0;

/**
 * Returns the contributor magazines supplier from AppModule, despite the provider's name.
 */
public final class MagazineListProvider implements Factory {
    public static Function0<List<Magazine>> provideMagazineList() {
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.contributorMagazinesSupplier());
    }
}
