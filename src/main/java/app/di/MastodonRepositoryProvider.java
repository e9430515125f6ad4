package app.di;

import flap.FlapService;

import gb.c_2;
import gb.d_2;

import mastodon.data.MastodonRepository;

/**
 * Builds the MastodonRepository via AppModule.provideFlapClient from the given FlapService.
 */
public final class MastodonRepositoryProvider implements d_2 {
    public static MastodonRepository provideMastodonRepository(FlapService flapService) {
        return c_2.c(AppModule.INSTANCE.provideFlapClient(flapService));
    }
}
