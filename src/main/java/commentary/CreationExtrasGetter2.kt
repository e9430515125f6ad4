/*
 * Supplies ViewModel creation extras, preferring the caller's producer and falling back to the
 * activity's defaults.
 */
package commentary

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

public class CreationExtrasGetter2(
    private val extrasProducer: Function0<CreationExtras?>?,
    private val activity: ComponentActivity,
) : Function0<CreationExtras> {
    override operator fun invoke(): CreationExtras {
        if (extrasProducer != null) {
            val extras = extrasProducer.invoke()
            if (extras != null) {
                return extras
            }
        }
        // Reached when extrasProducer is null or returns null.
        return activity.defaultViewModelCreationExtras
    }
}
