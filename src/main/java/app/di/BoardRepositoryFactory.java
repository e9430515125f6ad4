/*
 * Bridges a provider of FlapService to AppModule. get resolves the provider and passes the service
 * to the static provide, which a caller that already holds a service may also call directly.
 */
package app.di;

import customfeed.BoardRepository;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

import flap.FlapService;

import javax.inject.Provider;

/**
 * Returns a new BoardRepository on the given FlapService, built by AppModule.provideBoardRepository.
 */
public final class BoardRepositoryFactory implements Factory<BoardRepository> {
    private final Provider<FlapService> flapServiceProvider;

    public BoardRepositoryFactory(Provider<FlapService> flapServiceProvider) {
        this.flapServiceProvider = flapServiceProvider;
    }

    @Override
    public BoardRepository get() {
        // There is no scoping here: each get asks the provider and AppModule again.
        return provide(flapServiceProvider.get());
    }

    public static BoardRepositoryFactory create(Provider<FlapService> flapServiceProvider) {
        return new BoardRepositoryFactory(flapServiceProvider);
    }

    public static BoardRepository provide(FlapService flapService) {
        // A null result from AppModule throws instead of being returned.
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideBoardRepository(flapService));
    }
}
