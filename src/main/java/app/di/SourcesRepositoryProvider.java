/*
 * Creates a SourcesRepository from a FlapService by calling AppModule.provideFlapService(). The
 * FlapService is pulled from its provider on every get(), and create() returns a fresh factory
 * each time.
 */
package app.di;

import customfeed.SourcesRepository;

import flap.FlapService;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class SourcesRepositoryProvider implements Factory<SourcesRepository> {
    private final Provider<FlapService> flapServiceProvider;

    public SourcesRepositoryProvider(Provider<FlapService> flapServiceProvider) {
        this.flapServiceProvider = flapServiceProvider;
    }

    @Override
    public SourcesRepository get() {
        return provideSourcesRepository(flapServiceProvider.get());
    }

    public static SourcesRepositoryProvider create(Provider<FlapService> flapServiceProvider) {
        return new SourcesRepositoryProvider(flapServiceProvider);
    }

    public static SourcesRepository provideSourcesRepository(FlapService flapService) {
        // Throws a NullPointerException if the module method returns null, so this path never
        // injects a null SourcesRepository.
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideFlapService(flapService));
    }
}
