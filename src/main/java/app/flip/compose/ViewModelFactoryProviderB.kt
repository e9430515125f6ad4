/*
 * Gives a ViewModel lookup the factory it uses to build ViewModels for this activity.
 */
package app.flip.compose

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Supplies the activity's default ViewModel factory.
 */
class ViewModelFactoryProviderB(private val activity: ComponentActivity) :
    () -> ViewModelProvider.Factory {
    /**
     * Keeps no factory of its own and reads the activity property on every call.
     */
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
