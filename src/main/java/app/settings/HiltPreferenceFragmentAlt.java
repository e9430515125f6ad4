package app.settings;

import Ya.a_2;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;
import androidx.preference.h_2;

import fb.c_2;

/**
 * Same as HiltPreferenceFragment, but it injects a PushNotificationsFragment through
 * ComponentInjector.
 */
public abstract class HiltPreferenceFragmentAlt extends h_2 implements c_2 {
    private volatile cb.f_2 componentManager;
    private ContextWrapper contextWrapper;
    private boolean baseContextFlag;
    private final Object componentManagerLock = new Object();
    private boolean injected = false;

    /**
     * Runs only once; later calls keep the first wrapper even if the base context changes.
     */
    private void initContext() {
        if (contextWrapper == null) {
            contextWrapper = cb.f_2.b(super.getContext(), this);
            baseContextFlag = a_2.a(super.getContext());
        }
    }

    /**
     * Double-checked locking; the volatile field makes the created manager visible to other
     * threads.
     */
    public final cb.f_2 getComponentManager() {
        if (componentManager == null) {
            synchronized (componentManagerLock) {
                if (componentManager == null) {
                    componentManager = createComponentManager();
                }
            }
        }
        return componentManager;
    }

    protected cb.f_2 createComponentManager() {
        return new cb.f_2(this);
    }

    protected void inject() {
        // Injection runs only once per instance.
        if (!injected) {
            // Set before injecting so that a second attach cannot inject again.
            injected = true;
            ((ComponentInjector) y()).inject((PushNotificationsFragment) fb.e_2.a(this));
        }
    }

    @Override
    public Context getContext() {
        // Returns null when detached, unless the flag was set when the context was first wrapped.
        if (super.getContext() == null && !baseContextFlag) {
            return null;
        }
        initContext();
        return contextWrapper;
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Wraps the default factory so Hilt view models can be created.
        return bb.a_2.b(this, super.getDefaultViewModelProviderFactory());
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
        // The inflater is cloned onto the Hilt context so inflated views can be injected.
        return defaultLayoutInflater.cloneInContext(cb.f_2.c(defaultLayoutInflater, this));
    }

    @Override
    public final Object y() {
        return getComponentManager().y();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ContextWrapper contextWrapper = this.contextWrapper;
        // A retained fragment reattached to a different activity fails this check and stops here.
        fb.d_2.c(contextWrapper == null || cb.f_2.d(contextWrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        // The wrapper must exist before injection, and inject needs the component from it.
        initContext();
        inject();
    }
}
