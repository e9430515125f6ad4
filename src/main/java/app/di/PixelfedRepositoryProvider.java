/*
 * Turns a FlapService into a PixelfedRepository through AppModule.provideFlapStore(). The factory
 * keeps only the FlapService provider and resolves it on every get(), so it holds no repository of
 * its own.
 */
package app.di;

import app.meldetor.ui.PixelfedRepository;

import flap.FlapService;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class PixelfedRepositoryProvider implements Factory<PixelfedRepository> {
    private final Provider<FlapService> flapServiceProvider;

    public PixelfedRepositoryProvider(Provider<FlapService> flapServiceProvider) {
        this.flapServiceProvider = flapServiceProvider;
    }

    @Override
    public PixelfedRepository get() {
        return providePixelfedRepository(flapServiceProvider.get());
    }

    public static PixelfedRepositoryProvider create(Provider<FlapService> flapServiceProvider) {
        return new PixelfedRepositoryProvider(flapServiceProvider);
    }

    public static PixelfedRepository providePixelfedRepository(FlapService flapService) {
        // A null result from provideFlapStore is rejected with a NullPointerException before it
        // can reach injected fields.
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideFlapStore(flapService));
    }
}
