/*
 * Supplies the activity's default ViewModel factory, reading it on each invocation rather than
 * storing it.
 */
package commentary

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

public class ProviderFactoryGetter2(
    private val activity: ComponentActivity,
) : Function0<ViewModelProvider.Factory> {
    override operator fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
