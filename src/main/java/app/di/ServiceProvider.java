package app.di;

import android.content.Context;

import com.flipboard.branch.BranchProvider;

import flipboard.io.RequestLogStore;
import flipboard.service.ServiceManager;

import dagger.internal.Preconditions;
import dagger.internal.Factory;

import java.util.List;

import okhttp3.Interceptor;

import user.UserRepository;

/**
 * Passes all five dependencies to AppModule.provideServiceManager unchanged and in the same order.
 * The interceptors list is handed over as given, so any ordering it has is kept.
 */
public final class ServiceProvider implements Factory {
    public static ServiceManager provideService(Context context, RequestLogStore requestLogStore, List<Interceptor> interceptors, BranchProvider branchProvider, UserRepository userRepository) {
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideServiceManager(context, requestLogStore, interceptors, branchProvider, userRepository));
    }
}
