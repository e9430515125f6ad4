package app.di;

import flap.FlapService;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

import mastodon.data.MastodonRepository;

/**
 * Builds the MastodonRepository via AppModule.provideFlapClient from the given FlapService.
 */
public final class MastodonRepositoryProvider implements Factory {
    public static MastodonRepository provideMastodonRepository(FlapService flapService) {
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideFlapClient(flapService));
    }
}
