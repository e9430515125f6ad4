package app.di;

import com.flipboard.data.models.Magazine;

import gb.c_2;
import gb.d_2;

import java.util.List;

import Md.a_2;

/**
 * Returns the contributor magazines supplier from AppModule, despite the provider's name.
 */
public final class MagazineListProvider implements d_2 {
    public static a_2<List<Magazine>> provideMagazineList() {
        return c_2.c(AppModule.INSTANCE.contributorMagazinesSupplier());
    }
}
