/*
 * Dialog fragment base that wires Hilt injection by hand. A lazily created
 * FragmentComponentManager supplies the generated component, and both onAttach overloads build a
 * component-aware context wrapper and run a one-time injection. getContext and onGetLayoutInflater
 * return contexts wrapped through FragmentComponentManager so that lookups and inflated views see
 * the component. The default ViewModel factory is routed through Hilt's fragment factory.
 */
package flipboard.gui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.internal.UnsafeCasts;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.Preconditions;

import dagger.hilt.android.flags.FragmentGetContextFix;

import dialog.ComposeModalDialog;

import dagger.hilt.android.internal.managers.FragmentComponentManager;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

public abstract class InjectableFragment extends ComposeModalDialog implements GeneratedComponentManager<Object> {

    /**
     * Double-checked locking: volatile makes a manager published by one thread visible to the
     * others, and componentLock ensures only one manager is created.
     */
    private volatile FragmentComponentManager componentManager;
    private final Object componentLock = new Object();

    private ContextWrapper contextWrapper;

    private boolean disableGetContextFix;

    private boolean injected = false;

    /**
     * The wrapper is built once, from the first base context, and later attaches reuse it. The
     * check in onAttach(Activity) rejects that reuse when the activity differs.
     */
    private void ensureContext() {
        if (contextWrapper == null) {
            contextWrapper = FragmentComponentManager.createContextWrapper(super.getContext(), this);
            disableGetContextFix = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    /**
     * Injects this fragment's dependencies; later calls do nothing.
     */
    protected void inject() {
        // The flag is set before the injector runs, so the two onAttach overloads, which may both
        // run for one attach, inject only once.
        if (!injected) {
            injected = true;
            ((FragmentInjector) generatedComponent()).inject((MagazineInfoDialog) UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }

    protected FragmentComponentManager createComponentManager() {
        return new FragmentComponentManager(this);
    }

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

    @Override
    public Context getContext() {
        // Before attach the base context is null. Unless the fix flag is disabled, the method then
        // returns null instead of building a wrapper around a null context.
        if (super.getContext() == null && !disableGetContextFix) {
            return null;
        }
        ensureContext();
        return contextWrapper;
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ensureContext();
        inject();
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        // The inflater is cloned onto a component wrapper so that views inflated by this fragment
        // can reach the fragment's component.
        return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Rejects reattaching to a different activity, because the cached contextWrapper would
        // still resolve to the old one.
        Preconditions.checkState(contextWrapper == null || FragmentComponentManager.findActivity(contextWrapper) == activity,
                "onAttach called multiple times with different Context! Hilt Fragments"
                        + " should not be retained.");
        ensureContext();
        inject();
    }
}
