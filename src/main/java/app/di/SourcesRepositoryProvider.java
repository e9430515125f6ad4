package app.di;

import customfeed.SourcesRepository;

import flap.FlapService;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

/**
 * Builds the SourcesRepository via AppModule.provideFlapService from the given FlapService.
 */
public final class SourcesRepositoryProvider implements Factory {
    public static SourcesRepository provideSourcesRepository(FlapService flapService) {
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideFlapService(flapService));
    }
}
