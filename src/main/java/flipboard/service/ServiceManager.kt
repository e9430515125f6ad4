/*
 * Subclass of FlipboardManager that adds nothing: it passes its constructor arguments straight
 * through so the dependency graph can build the manager under this type.
 */
package flipboard.service

import android.content.Context
import com.flipboard.branch.BranchProvider
import flipboard.io.RequestLogStore
import okhttp3.Interceptor
import user.UserRepository

/**
 * The [FlipboardManager] that the dependency graph builds (AppModule.provideServiceManager); some
 * screens reach the manager under this name.
 */
class ServiceManager(
    context: Context,
    requestLogStore: RequestLogStore,
    interceptors: List<Interceptor>,
    branchProvider: BranchProvider,
    userRepository: UserRepository
) : FlipboardManager(context, requestLogStore, interceptors, branchProvider, userRepository) {

    /**
     * Returns the shared FlipboardManager.instance, not necessarily this object.
     */
    companion object {
        @JvmStatic
        fun getInstance(): FlipboardManager = FlipboardManager.instance
    }
}
