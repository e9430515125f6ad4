/*
 * Assembles the ServiceManager from five injected dependencies: a Context, a RequestLogStore, a
 * list of OkHttp Interceptors, a BranchProvider and a UserRepository. The factory stores only
 * their providers. Each get() resolves all five and passes them to
 * AppModule.provideServiceManager(), and a null result is rejected. Because the factory holds
 * graph-specific providers, create() makes a new one rather than returning a shared instance.
 */
package app.di;

import android.content.Context;

import com.flipboard.branch.BranchProvider;

import flipboard.io.RequestLogStore;
import flipboard.service.ServiceManager;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

import javax.inject.Provider;

import java.util.List;

import okhttp3.Interceptor;

import user.UserRepository;

public final class ServiceProvider implements Factory<ServiceManager> {
    private final Provider<Context> contextProvider;

    private final Provider<RequestLogStore> requestLogStoreProvider;

    /**
     * The whole interceptor list is resolved as one value and reaches the manager as a single
     * argument.
     */
    private final Provider<List<Interceptor>> interceptorsProvider;

    private final Provider<BranchProvider> branchProviderProvider;

    private final Provider<UserRepository> userRepositoryProvider;

    public ServiceProvider(Provider<Context> contextProvider, Provider<RequestLogStore> requestLogStoreProvider, Provider<List<Interceptor>> interceptorsProvider, Provider<BranchProvider> branchProviderProvider, Provider<UserRepository> userRepositoryProvider) {
        this.contextProvider = contextProvider;
        this.requestLogStoreProvider = requestLogStoreProvider;
        this.interceptorsProvider = interceptorsProvider;
        this.branchProviderProvider = branchProviderProvider;
        this.userRepositoryProvider = userRepositoryProvider;
    }

    @Override
    public ServiceManager get() {
        // Java evaluates these arguments left to right, so each get() calls the providers once, in
        // the order Context, RequestLogStore, interceptors, BranchProvider, UserRepository.
        return provideService(contextProvider.get(), requestLogStoreProvider.get(), interceptorsProvider.get(), branchProviderProvider.get(), userRepositoryProvider.get());
    }

    public static ServiceProvider create(Provider<Context> contextProvider, Provider<RequestLogStore> requestLogStoreProvider, Provider<List<Interceptor>> interceptorsProvider, Provider<BranchProvider> branchProviderProvider, Provider<UserRepository> userRepositoryProvider) {
        return new ServiceProvider(contextProvider, requestLogStoreProvider, interceptorsProvider, branchProviderProvider, userRepositoryProvider);
    }

    public static ServiceManager provideService(Context context, RequestLogStore requestLogStore, List<Interceptor> interceptors, BranchProvider branchProvider, UserRepository userRepository) {
        // The static form takes values that are already resolved, so it can be called without
        // building the factory.
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideServiceManager(context, requestLogStore, interceptors, branchProvider, userRepository));
    }
}
