/*
 * Shows one URL from the fragment arguments in a web view with an animated progress bar, and
 * reports entering and leaving certain first-launch pages as usage events. onAttach classifies the
 * URL as terms of use, privacy policy or account help by comparing it with config URLs. It stores
 * the result in usageType, which onDetach reads to send the matching exit event. For the
 * account-help page a help button is added once to the host activity's toolbar. Links the web view
 * would follow are first offered to dispatchUrl, which sends external schemes and mailto links to
 * other apps.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import app.math.DisplayUtils
import app.ads2.HelpshiftHelper

import flipboard.core.R
import flipboard.gui.FLWebView
import flipboard.gui.FlipWebChromeClient
import flipboard.service.ConfigManager
import flipboard.toolbox.usage.UsageEvent

class WebPageFragment : FlipboardFragment() {

    /**
     * Stays null for any URL not recognised as a tracked page, and then neither the enter nor the
     * exit event is sent.
     */
    private var usageType: String? = null

    private class ProgressChromeClient(
            private val progressBar: ProgressBar,
            private val fragment: WebPageFragment) : FlipWebChromeClient() {

        /**
         * One listener instance is shared by every progress animation this client starts.
         */
        private val animatorListener: ProgressAnimatorListener = ProgressAnimatorListener(progressBar)

        override fun onCloseWindow(window: WebView) {
            // A page that closes its window finishes the whole hosting activity, not just this
            // fragment.
            fragment.activity?.finish()
        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // Each update animates from the bar's current value to the new one over 100 ms instead
            // of jumping, for example from 30 to 70.
            ObjectAnimator.ofInt(progressBar, "progress", newProgress).apply {
                duration = 100L
                interpolator = DecelerateInterpolator()
                addListener(animatorListener)
                start()
            }
        }

        private class ProgressAnimatorListener(private val bar: ProgressBar) : AnimatorListenerAdapter() {

            override fun onAnimationEnd(animation: Animator) {
                // Once an animation ends at 100, the bar is reset to 0, so a finished load leaves
                // it empty rather than full.
                if (bar.progress == 100) {
                    bar.progress = 0
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A missing URL is treated as empty here rather than failing; onCreateView throws for the
        // same missing argument.
        val url = requireArguments().getString("extra_url") ?: ""
        // Terms and privacy need an exact match, while account help matches any URL that contains
        // the help URL, so help pages with an extra path or query still count.
        usageType = when (url) {
            ConfigManager.config.termsOfUseURLString -> "tos"
            ConfigManager.config.privacyPolicyURLString -> "privacy_policy"
            else -> if (url.contains(ConfigManager.config.accountHelpURLString)) {
                "forget_username_pwd"
            } else {
                null
            }
        }
        usageType?.let {
            val usage = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, usageType)
            usage.submit()
        }
        if (usageType == "forget_username_pwd") {
            // The toolbar belongs to the activity, so the button is added from the activity's
            // onStart rather than during attach.
            activity?.lifecycle?.addObserver(object : DefaultLifecycleObserver {

                override fun onStart(owner: LifecycleOwner) {
                    val toolbarContainer = flipboardActivity?.toolbarContainer
                    if (toolbarContainer != null) {
                        val text = LayoutInflater.from(context)
                                .inflate(R.layout.toolbar_text_button, toolbarContainer, false) as TextView
                        text.setText(R.string.help_button)
                        text.setOnClickListener { showHelp(this@WebPageFragment, it) }
                        toolbarContainer.addView(text)
                    }
                    // The observer removes itself after its first onStart, so later restarts do
                    // not add a second help button.
                    owner.lifecycle.removeObserver(this)
                }

                private fun showHelp(fragment: WebPageFragment, view: View) {
                    fragment.activity?.let {
                        HelpshiftHelper.showConversation(it, "detail")
                    }
                }
            })
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.generic_webview, container, false)
        val progressBar = view.findViewById<ProgressBar>(R.id.generic_webview_loading_progress)
        val webView = view.findViewById<FLWebView>(R.id.generic_webview_webview)
        // The chrome client drives the progress bar; the view client below routes links and clears
        // progress on errors.
        webView.webChromeClient = ProgressChromeClient(progressBar, this)
        webView.webViewClient = object : WebViewClient() {

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                // A failed request resets the bar so it does not stay partly filled.
                progressBar.progress = 0
            }

            override fun shouldOverrideUrlLoading(view: WebView, urlString: String): Boolean {
                val url = Uri.parse(urlString)
                // Both overloads share dispatchUrl: a handled link returns true and the web view
                // does not load it; otherwise the default decision applies.
                return dispatchUrl(view.context, url) || super.shouldOverrideUrlLoading(view, urlString)
            }

            @TargetApi(24)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url
                return dispatchUrl(view.context, url) || super.shouldOverrideUrlLoading(view, request)
            }
        }
        val url = arguments?.getString("extra_url")
        if (url != null) {
            webView.loadUrl(url)
        } else {
            // Unlike onAttach, a missing URL here fails at once with IllegalArgumentException.
            throw IllegalArgumentException("Required value was null.")
        }
        return view
    }

    override fun onDetach() {
        // Sends the exit event that pairs with the enter event from onAttach, using the same type.
        usageType?.let {
            val usage = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, usageType)
            usage.submit()
        }
        super.onDetach()
    }

    /**
     * Opens external schemes and mailto links outside the web view; returns true if the link was handled.
     */
    private fun dispatchUrl(context: Context, uri: Uri): Boolean {
        val scheme = uri.scheme
        when {
            // A URI whose scheme is in EXTERNAL_SCHEMES is handed to openExternal, and the web
            // view never loads it.
            FLWebView.EXTERNAL_SCHEMES.contains(scheme) -> {
                DisplayUtils.openExternal(context, uri)
                return true
            }
            scheme == "mailto" -> {
                val intent = Intent(Intent.ACTION_SENDTO).apply {
                    type = "text/html"
                    data = uri
                }
                try {
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // No app handles the link; it is still kept out of the web view.
                }
                // Returns true even when no app could take the intent, so a mailto link is never
                // loaded in the web view.
                return true
            }
        }
        // Any other scheme returns false, which leaves the decision to the web view client's
        // default.
        return false
    }

    companion object {

        @JvmStatic
        fun newInstance(url: String, navFrom: String): WebPageFragment {
            // Stores the URL under the key that both onAttach and onCreateView read.
            return WebPageFragment().apply {
                arguments = Bundle().apply {
                    putString("extra_url", url)
                    putString("extra_nav_from", navFrom)
                }
            }
        }
    }
}
