/*
 * Puts the host-name composable into a fragment. An activity-scoped InstanceSelectorViewModel
 * supplies the state and checks the host, and its success callback starts ServiceLoginActivity for
 * that host. An OK result from sign-in becomes this activity's result before the activity closes,
 * and Back also closes the activity.
 */
package app.meldetor.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.vectorResource
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import flipboard.activities.ServiceLoginActivity
import flipboard.core.R

/**
 * Connects an account on a Fediverse service other than Mastodon, such as Pixelfed
 * (GenericFragmentActivity's type 29): asks for the instance's host name, has the server check it,
 * then opens the service's sign-in page for that host; a successful sign-in closes the screen with
 * RESULT_OK.
 */
class MeldeTorInstanceSelectorFragment : Fragment() {

    /**
     * Read from the arguments on each access; a missing or null extra, as newInstance(null)
     * stores, falls back to the built-in default id.
     */
    private val serviceId: String
        get() = requireArguments().getString(ARG_SERVICE_ID) ?: "pixelfed"

    /**
     * Registered as a field so it exists before the fragment is created, as the Activity Result
     * API requires. Any result other than OK leaves the screen open for another try.
     */
    private val serviceLogin = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The sign-in result's data is passed through untouched to whoever started this
            // activity.
            requireActivity().setResult(Activity.RESULT_OK, result.data)
            requireActivity().finish()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val activity = requireActivity()
        // Scoped to the activity, so the view model and its state outlive this fragment's view and
        // are shared with other fragments of the activity.
        val viewModel = ViewModelProvider(activity)[InstanceSelectorViewModel::class.java]
        // Read once here so the lambdas below don't touch the arguments later.
        val serviceId = serviceId
        return ComposeView(inflater.context).apply {
            // Disposes the composition when the fragment's view lifecycle is destroyed, not when
            // the ComposeView detaches.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colorResource(R.color.mastodon_purple_very_dark))
                ) {
                    instanceSelectorScreen(
                        uiState = viewModel.getUiState(),
                        logo = ImageVector.vectorResource(id = R.drawable.logo_fediverse),
                        logoTint = colorResource(id = R.color.mastodon_orange),
                        textPlaceholder = "e.g. newsreader.example",
                        null,
                        onServerNameEntered = { hostName ->
                            viewModel.verifyHost(serviceId, hostName) { openServiceLogin(it) }
                        },
                        onDismissError = { viewModel.clearError() }
                    )
                }
                // Back finishes the whole activity rather than popping this fragment, after
                // clearing the loading flag.
                BackHandler {
                    // A pending host check is dropped with the screen.
                    viewModel.setLoading(false)
                    activity.finish()
                }
            }
        }
    }

    private fun openServiceLogin(hostName: String) {
        val intent = Intent(requireContext(), ServiceLoginActivity::class.java).apply {
            // The host travels with the service id, so sign-in targets the chosen instance.
            putExtra("service", serviceId)
            putExtra("service_host", hostName)
            putExtra("extra_usage_login_opened_from", "instance_selector")
        }
        serviceLogin.launch(intent)
    }

    companion object {
        private const val ARG_SERVICE_ID = "extra_service_id"

        @JvmStatic
        fun newInstance(serviceId: String?): MeldeTorInstanceSelectorFragment =
            MeldeTorInstanceSelectorFragment().apply {
                arguments = bundleOf(ARG_SERVICE_ID to serviceId)
            }
    }
}
