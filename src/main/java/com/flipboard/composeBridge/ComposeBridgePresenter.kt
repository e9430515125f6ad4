package com.flipboard.composeBridge

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.lifecycle.DefaultLifecycleObserver
import flipboard.core.R

interface ComposeBridgePresenter {
    /**
     * Observer added to the hosting activity's lifecycle, or null when there is none.
     * */
    fun initialize(): DefaultLifecycleObserver? = createLifecycleObserver()

    /** The observer a presenter builds for [initialize]; by default [lifecycleObserver]'s. */
    fun createLifecycleObserver(): DefaultLifecycleObserver? = lifecycleObserver()

    fun lifecycleObserver(): DefaultLifecycleObserver? = null

    /** The toolbar this screen asks the host for; null when the screen draws its own top bar. */
    fun toolbarConfig(): Any? = null

    fun transitionIn(activity: Activity, isTablet: Boolean) {
        // Tablets fade in; phones slide up from the bottom while the screen underneath stays put.
        val animResId = if (isTablet) R.anim.fade_in
        else R.anim.slide_in_from_bottom
        activity.overridePendingTransition(animResId, R.anim.stay)
    }

    fun transitionOut(activity: Activity, isTablet: Boolean) {
        val animResId = if (isTablet) R.anim.fade_out
        else R.anim.slide_out_to_bottom
        // Mirrors transitionIn: the screen underneath stays while this one fades or slides down.
        activity.overridePendingTransition(R.anim.stay, animResId)
    }

    fun showsContentView(): Boolean = false

    @Composable
    fun Compose() = ContentView()

    /** The screen's content. */
    @Composable
    fun ContentView()
}
