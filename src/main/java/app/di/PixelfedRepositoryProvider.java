package app.di;

import app.meldetor.ui.PixelfedRepository;

import flap.FlapService;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

/**
 * Builds the PixelfedRepository via AppModule.provideFlapStore from the given FlapService.
 */
public final class PixelfedRepositoryProvider implements Factory {
    public static PixelfedRepository providePixelfedRepository(FlapService flapService) {
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideFlapStore(flapService));
    }
}
