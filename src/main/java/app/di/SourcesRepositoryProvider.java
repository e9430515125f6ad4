package app.di;

import customfeed.SourcesRepository;

import flap.FlapService;

import gb.c_2;
import gb.d_2;

/**
 * Builds the SourcesRepository via AppModule.provideFlapService from the given FlapService.
 */
public final class SourcesRepositoryProvider implements d_2 {
    public static SourcesRepository provideSourcesRepository(FlapService flapService) {
        return c_2.c(AppModule.INSTANCE.provideFlapService(flapService));
    }
}
