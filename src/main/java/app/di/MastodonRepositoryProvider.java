/*
 * Builds a MastodonRepository from a FlapService by calling AppModule.provideFlapClient(). The
 * FlapService arrives through a Provider, so each create() returns a new factory and the service
 * is fetched at each get().
 */
package app.di;

import flap.FlapService;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

import javax.inject.Provider;

import mastodon.data.MastodonRepository;

public final class MastodonRepositoryProvider implements Factory<MastodonRepository> {
    private final Provider<FlapService> flapServiceProvider;

    public MastodonRepositoryProvider(Provider<FlapService> flapServiceProvider) {
        this.flapServiceProvider = flapServiceProvider;
    }

    @Override
    public MastodonRepository get() {
        return provideMastodonRepository(flapServiceProvider.get());
    }

    public static MastodonRepositoryProvider create(Provider<FlapService> flapServiceProvider) {
        return new MastodonRepositoryProvider(flapServiceProvider);
    }

    public static MastodonRepository provideMastodonRepository(FlapService flapService) {
        // PixelfedRepositoryProvider and SourcesRepositoryProvider follow the same
        // FlapService-to-repository pattern, each calling a different module method.
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideFlapClient(flapService));
    }
}
