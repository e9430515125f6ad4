/*
 * Gives an AppCompatActivity a lazily built Hilt ActivityComponentManager, which
 * generatedComponent and componentManager both reach through getComponentHolder. The constructor
 * registers a context-available listener that runs inject once. inject passes the activity to the
 * component as an ActivityConsumer. onCreate fetches a SavedStateHandleHolder from the manager,
 * but only when the Application is itself a GeneratedComponentManager; onDestroy clears that
 * holder. The default view-model factory is wrapped by Hilt's DefaultViewModelFactories, so view
 * models come through the component.
 */
package flipboard.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

abstract class InjectableAppCompatActivity extends AppCompatActivity implements GeneratedComponentManagerHolder {
    /**
     * Private monitor used only to serialize the first creation of componentHolder.
     */
    private final Object lock = new Object();
    /**
     * Stays null when the Application is not a GeneratedComponentManager, which is why onDestroy
     * checks it before clearing.
     */
    private SavedStateHandleHolder componentManager;
    /**
     * Volatile so the unlocked first check in getComponentHolder sees a fully built manager
     * published by another thread.
     */
    private volatile ActivityComponentManager componentHolder;
    private boolean injected = false;

    InjectableAppCompatActivity() {
        registerInjectionListener();
    }

    private void registerInjectionListener() {
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                InjectableAppCompatActivity.this.inject();
            }
        });
    }

    private void initComponentManager() {
        // Skips the saved-state setup entirely for applications that are not
        // GeneratedComponentManagers, leaving componentManager null.
        if ((getApplication() instanceof GeneratedComponentManager)) {
            componentManager = getComponentHolder().getSavedStateHandleHolder();

            // Extras are supplied only when the holder reports itself invalid, so an existing
            // valid holder is left as it is.
            if (componentManager.isInvalid()) {
                componentManager.setExtras(getDefaultViewModelCreationExtras());
            }
        }
    }

    public final ActivityComponentManager getComponentHolder() {
        // Double-checked locking: the outer check avoids the lock once the manager exists, and the
        // inner check stops two racing threads from each creating one.
        if (componentHolder == null) {
            synchronized (lock) {
                if (componentHolder == null) {
                    componentHolder = createComponentHolder();
                }
            }
        }
        return componentHolder;
    }

    /**
     * Overridable factory; because of the locking above it runs at most once per activity
     * instance.
     */
    protected ActivityComponentManager createComponentHolder() {
        return new ActivityComponentManager(this);
    }

    protected void inject() {
        // Casts require the component to implement ActivityConsumer and this object to be a
        // FlipboardActivity; a mismatch throws ClassCastException.
        if (!this.injected) {
            this.injected = true;
            ((ActivityConsumer) generatedComponent()).consume((FlipboardActivity) UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        initComponentManager();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate never set it, for example when the Application is not a
        // GeneratedComponentManager.
        if (componentManager != null) {
            componentManager.clear();
        }
    }

    @Override
    public final GeneratedComponentManager<?> componentManager() {
        // Shares the lazy creation path with generatedComponent, so whichever is called first
        // builds the manager.
        return getComponentHolder();
    }

    @Override
    public final Object generatedComponent() {
        return getComponentHolder().generatedComponent();
    }
}
