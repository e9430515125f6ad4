/*
 * Injects the first-launch cover activity once. The constructor registers a context-available
 * listener that calls inject. inject hands this activity to the generated component's
 * onCoverAction callback.
 */
package flipboard.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

public abstract class FirstLaunchCoverActivityBase extends FlipboardActivity {
    /**
     * Guards inject so onCoverAction runs only once per activity, even if the context-available
     * callback or a subclass triggers inject again.
     */
    private boolean injected = false;

    FirstLaunchCoverActivityBase() {
        registerInjectionListener();
    }

    private void registerInjectionListener() {
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                FirstLaunchCoverActivityBase.this.inject();
            }
        });
    }

    @Override
    protected void inject() {
        if (!this.injected) {
            // Requires this instance to be a FirstLaunchCoverActivity and its component to
            // implement FirstLaunchCoverListener, or the casts throw ClassCastException.
            this.injected = true;
            ((FirstLaunchCoverListener) ((GeneratedComponentManagerHolder) UnsafeCasts.unsafeCast(this)).generatedComponent()).onCoverAction((FirstLaunchCoverActivity) UnsafeCasts.unsafeCast(this));
        }
    }
}
