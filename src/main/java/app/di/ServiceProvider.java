package app.di;

import android.content.Context;

import com.flipboard.branch.BranchProvider;

import flipboard.io.RequestLogStore;
import flipboard.service.ServiceManager;

import gb.c_2;
import gb.d_2;

import java.util.List;

import Qf.w_2;

import user.UserRepository;

/**
 * Passes all five dependencies to AppModule.provideServiceManager unchanged and in the same order.
 * The interceptors list is handed over as given, so any ordering it has is kept.
 */
public final class ServiceProvider implements d_2 {
    public static ServiceManager provideService(Context context, RequestLogStore requestLogStore, List<w_2> interceptors, BranchProvider branchProvider, UserRepository userRepository) {
        return c_2.c(AppModule.INSTANCE.provideServiceManager(context, requestLogStore, interceptors, branchProvider, userRepository));
    }
}
