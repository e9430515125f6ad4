/*
 * A view model that reports whether the app was opened through Branch, asking again on each read.
 */
package flipboard.activities

import androidx.lifecycle.ViewModel
import com.flipboard.branch.BranchProvider

class BranchLaunchState(private val branchProvider: BranchProvider) : ViewModel() {
    val isBranchFirstLaunch get() = branchProvider.wasOpenedViaBranch()
}
