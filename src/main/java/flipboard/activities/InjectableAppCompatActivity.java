package flipboard.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

/**
 * Lazily builds one component holder per activity and hands the activity to the component on the
 * first context-available event.
 */
abstract class InjectableAppCompatActivity extends AppCompatActivity implements fb.c_2 {
    private final Object lock = new Object();
    private cb.g_2 componentManager;
    private volatile cb.a_2 componentHolder;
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
        // The component manager is set up only when the application implements the interface;
        // otherwise it stays null and onDestroy skips it.
        if ((getApplication() instanceof fb.b_2)) {
            componentManager = getComponentHolder().b();

            if (componentManager.b()) {
                componentManager.c(getDefaultViewModelCreationExtras());
            }
        }
    }

    public final cb.a_2 getComponentHolder() {
        // Double-checked locking: the volatile field lets later reads skip the lock, and the
        // second check inside the lock stops two threads from creating two holders.
        if (componentHolder == null) {
            synchronized (lock) {
                if (componentHolder == null) {
                    componentHolder = createComponentHolder();
                }
            }
        }
        return componentHolder;
    }

    protected cb.a_2 createComponentHolder() {
        return new cb.a_2(this);
    }

    /**
     * Runs at most once per instance, even if the listener fires again.
     */
    protected void inject() {
        if (!this.injected) {
            this.injected = true;
            ((ActivityConsumer) y()).consume((FlipboardActivity) fb.e_2.a(this));
        }
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return bb.a_2.a(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        initComponentManager();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when the application type check in onCreate failed.
        if (componentManager != null) {
            componentManager.a();
        }
    }

    @Override
    public final Object y() {
        return getComponentHolder().y();
    }
}
