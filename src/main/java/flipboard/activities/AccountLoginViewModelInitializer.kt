/*
 * Supplies the activity's AccountLoginState view model as a zero-argument function.
 * ViewModelProvider creates it on the first call and returns the same activity-scoped instance on
 * later calls.
 */
package flipboard.activities

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class AccountLoginViewModelInitializer(private val owner: FragmentActivity) :
    Function0<AccountLoginActivity.AccountLoginState> {
    override fun invoke(): AccountLoginActivity.AccountLoginState {
        return ViewModelProvider(owner).get(AccountLoginActivity.AccountLoginState::class.java)
    }
}
