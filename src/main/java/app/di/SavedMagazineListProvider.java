package app.di;

import com.flipboard.data.models.Magazine;

import gb.c_2;
import gb.d_2;

import java.util.List;

import Md.a_2;

/**
 * Returns the saved magazines supplier, distinct from the contributor magazines supplier.
 */
public final class SavedMagazineListProvider implements d_2 {
    public static a_2<List<Magazine>> provideSavedMagazineList() {
        return c_2.c(AppModule.INSTANCE.magazinesSupplier());
    }
}
