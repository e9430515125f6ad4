/*
 * Base fragment that hooks RequestLogFragment into Hilt. It wraps the fragment's context, creates
 * one component manager lazily, and injects the concrete fragment once, on the first attach
 * through either onAttach overload. getContext and onGetLayoutInflater both hand out contexts
 * wrapped by FragmentComponentManager, so views and lookups reach the component. Injection relies
 * on the object from generatedComponent implementing Injector.
 */
package app.requestlog;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.managers.FragmentComponentManager;

import flipboard.activities.FlipboardFragment;

abstract class HiltFragmentBase extends FlipboardFragment implements dagger.hilt.internal.GeneratedComponentManager<Object> {
    private ContextWrapper baseContext;
    /**
     * When true, getContext keeps returning the wrapped context even after the parent context has
     * become null.
     */
    private boolean useParentContext;
    /**
     * Volatile so that the double-checked creation in getComponentManager makes a fully built
     * manager visible to other threads.
     */
    private volatile FragmentComponentManager componentManager;
    private final Object componentLock = new Object();
    private boolean injected = false;

    /** Initializes the base Context for this Fragment, if necessary. */
    private void initContext() {
        // Built only once; later calls keep the first wrapper even if the parent context changes.
        if (baseContext == null) {
            baseContext = FragmentComponentManager.createContextWrapper(super.getContext(), this);
            useParentContext = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    /**
     * Returns the component manager, creating it once on first use.
     */
    public final FragmentComponentManager getComponentManager() {
        if (componentManager == null) {
            synchronized (componentLock) {
                if (componentManager == null) {
                    componentManager = createComponentManager();
                }
            }
        }
        return componentManager;
    }

    /**
     * Creates a new component manager for this Fragment.
     */
    protected FragmentComponentManager createComponentManager() {
        return new FragmentComponentManager(this);
    }

    protected void injectOnce() {
        if (!injected) {
            // The flag is set before injecting, so a nested call during injection cannot inject a
            // second time.
            injected = true;
            ((Injector) generatedComponent()).inject((RequestLogFragment) dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public Context getContext() {
        // Returns null while detached, unless the flag read in initContext asks to keep serving
        // the wrapper.
        if (super.getContext() == null && !useParentContext) {
            return null;
        }
        initContext();
        return baseContext;
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initContext();
        injectOnce();
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        // Clones the inflater so views inflate with the wrapped context from FragmentComponentManager.createContextWrapper.
        return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
    }

    /**
     * Returns the generated component used for dependency injection in {@link #injectOnce()}.
     */
    @Override
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ContextWrapper baseContext = this.baseContext;
        // Fails if the fragment is attached again to a different activity than the one its wrapper
        // was built from; a first attach passes because baseContext is still null.
        dagger.hilt.internal.Preconditions.checkState(
                baseContext == null || FragmentComponentManager.findActivity(baseContext) == activity,
                "onAttach called multiple times with different Context! Hilt Fragments"
                        + " should not be retained.");
        initContext();
        injectOnce();
    }
}
