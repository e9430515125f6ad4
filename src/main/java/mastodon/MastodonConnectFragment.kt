package mastodon

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.ViewModelProvider
import app.ads2.HelpshiftHelper
import app.mastodon.MastodonConnectUi
import app.meldetor.ui.InstanceSelectorViewModel
import flipboard.activities.ServiceLoginActivity
import flipboard.service.FlipboardManager
import mastodon.ui.MastodonFragment

/**
 * Connects a Mastodon account (GenericFragmentActivity's type 28): asks whether the user has an
 * account, then for the instance's host name; once the server knows that host, the service's
 * sign-in page for it opens, and a successful sign-in closes this screen with RESULT_OK.
 */
class MastodonConnectFragment : MastodonFragment() {

    private val serviceLogin = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            requireActivity().setResult(Activity.RESULT_OK, result.data)
            requireActivity().finish()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val activity = requireActivity()
        // The activity's factory builds the view model with its repositories.
        val viewModel = ViewModelProvider(activity)[InstanceSelectorViewModel::class.java]
        val username = FlipboardManager.instance.user.getAccount("flipboard")?.getScreenName()
        return ComposeView(inflater.context).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                MastodonConnectUi(
                    viewModel = viewModel,
                    username = username,
                    onShowMastodonLogin = { hostName -> openServiceLogin(hostName) },
                    onShowMastodonRequestAccount = { openServiceLogin(null) },
                    onShowFediverseInfo = { HelpshiftHelper.showSection(activity, "1645") },
                    onHelpClicked = { HelpshiftHelper.showFaq(activity) },
                    handleBackPress = { activity.finish() },
                )
            }
        }
    }

    /**
     * The service's own sign-in (or sign-up, with no host) flow, in ServiceLoginActivity.
     */
    private fun openServiceLogin(hostName: String?) {
        val intent = Intent(requireContext(), ServiceLoginActivity::class.java).apply {
            putExtra("service", SERVICE_ID)
            if (hostName != null) {
                putExtra("service_host", hostName)
            }
            putExtra("extra_usage_login_opened_from", "mastodon_connect")
        }
        serviceLogin.launch(intent)
    }

    companion object {
        private const val SERVICE_ID = "mastodon"
    }
}
