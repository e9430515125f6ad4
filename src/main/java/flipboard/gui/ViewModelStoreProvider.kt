/*
 * Calls the wrapped function anew on each invocation; no owner is cached here.
 */
package flipboard.gui

import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreProvider(
    private val provider: () -> ViewModelStoreOwner
) : () -> ViewModelStoreOwner {
    override operator fun invoke(): ViewModelStoreOwner {
        return provider.invoke()
    }
}
