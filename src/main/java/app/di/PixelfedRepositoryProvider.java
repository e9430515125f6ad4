package app.di;

import app.meldetor.ui.PixelfedRepository;

import flap.FlapService;

import gb.c_2;
import gb.d_2;

/**
 * Builds the PixelfedRepository via AppModule.provideFlapStore from the given FlapService.
 */
public final class PixelfedRepositoryProvider implements d_2 {
    public static PixelfedRepository providePixelfedRepository(FlapService flapService) {
        return c_2.c(AppModule.INSTANCE.provideFlapStore(flapService));
    }
}
