package app.di;

import Md.a_2;

import gb.c_2;
import gb.d_2;

/**
 * Returns the user syncer, which runs only when the returned supplier is invoked.
 */
public final class VoidActionProvider implements d_2 {
    public static a_2<zd.O_2> provideVoidAction() {
        return c_2.c(AppModule.INSTANCE.provideUserSyncer());
    }
}
