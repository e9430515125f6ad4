/*
 * Same Hilt wiring as HiltPreferenceFragment, but it injects PushNotificationsFragment, which this
 * instance must be, through a component cast to ComponentInjector. Attach builds the context
 * wrapper once and then injects once through the lazily made FragmentComponentManager. The
 * overridden getContext, layout inflater and view-model factory route lookups through Hilt's
 * wrapped context and fragment factory.
 */
package app.settings;

import dagger.hilt.android.flags.FragmentGetContextFix;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceFragmentCompat;

import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;

public abstract class HiltPreferenceFragmentAlt extends PreferenceFragmentCompat implements GeneratedComponentManager<Object> {
    /**
     * Built at most once under componentManagerLock. It is volatile so that readers outside the
     * lock never see a half-constructed manager.
     */
    private volatile FragmentComponentManager componentManager;
    private ContextWrapper contextWrapper;
    /**
     * Captured with the wrapper. If it is true, getContext still returns the cached wrapper when
     * super.getContext() is null.
     */
    private boolean baseContextFlag;
    private final Object componentManagerLock = new Object();
    private boolean injected = false;

    private void initContext() {
        if (contextWrapper == null) {
            contextWrapper = FragmentComponentManager.createContextWrapper(super.getContext(), this);
            baseContextFlag = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    public final FragmentComponentManager getComponentManager() {
        // The first check skips locking once a manager exists, and the second check inside the
        // lock stops a racing thread from building a duplicate.
        if (componentManager == null) {
            synchronized (componentManagerLock) {
                if (componentManager == null) {
                    componentManager = createComponentManager();
                }
            }
        }
        return componentManager;
    }

    protected FragmentComponentManager createComponentManager() {
        return new FragmentComponentManager(this);
    }

    protected void inject() {
        // Injection runs only once per instance.
        if (!injected) {
            // The flag is marked before the component call, so a later onAttach(Activity) or a
            // repeated attach skips injection.
            injected = true;
            ((ComponentInjector) generatedComponent()).inject((PushNotificationsFragment) dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public Context getContext() {
        // Before attach this returns null, because the fragment has no context and initContext has
        // not yet set the flag.
        if (super.getContext() == null && !baseContextFlag) {
            return null;
        }
        initContext();
        return contextWrapper;
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initContext();
        inject();
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle bundle) {
        LayoutInflater defaultLayoutInflater = super.onGetLayoutInflater(bundle);
        return defaultLayoutInflater.cloneInContext(FragmentComponentManager.createContextWrapper(defaultLayoutInflater, this));
    }

    @Override
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ContextWrapper contextWrapper = this.contextWrapper;
        // Fails fast if the fragment is reattached to another activity, because the reused wrapper
        // and the one-time injection would still point at the first activity.
        dagger.hilt.internal.Preconditions.checkState(contextWrapper == null || FragmentComponentManager.findActivity(contextWrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        initContext();
        inject();
    }
}
