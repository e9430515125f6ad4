/*
 * Passes a non-null source domain to WebdomainRepository.addDomain inside a coroutine on the
 * activity's lifecycleScope. The repository is looked up through a Hilt entry point on the
 * application context, and a null domain does nothing.
 */
package customfeed

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.flipboard.customFeed.WebdomainRepository
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.launch

class WebdomainHelper {
    companion object {
        fun addEvent(activity: AppCompatActivity, sourceDomain: String?) {
            if(sourceDomain != null) {
                activity.lifecycleScope.launch {
                    val repository = EntryPointAccessors.fromApplication(
                        activity.applicationContext,
                        DaoProvider::class.java
                    ).dao

                    repository.addDomain(sourceDomain)
                }
            }
        }
    }

    // Entry point that hands out the repository outside of constructor injection.
    interface DaoProvider {
        val dao: WebdomainRepository
    }
}
