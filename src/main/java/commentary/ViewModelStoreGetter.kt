/*
 * Supplies the activity's ViewModelStore, reading it on every invocation rather than storing it.
 */
package commentary

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

public class ViewModelStoreGetter(
    private val activity: ComponentActivity,
) : Function0<ViewModelStore> {
    override operator fun invoke(): ViewModelStore = activity.viewModelStore
}
