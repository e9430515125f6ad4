/*
 * Injects the detail activity once. A listener registered in the constructor calls inject when the
 * context becomes available. inject passes this activity to the generated component, which must be
 * a DetailInjector.
 */
package flipboard.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

public abstract class DetailActivityBase extends FlipboardActivity {
    /**
     * Flips to true before the component call, so later inject calls on the same instance do
     * nothing.
     */
    private boolean injected = false;

    DetailActivityBase() {
        registerInjectionListener();
    }

    private void registerInjectionListener() {
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                DetailActivityBase.this.inject();
            }
        });
    }

    @Override
    protected void inject() {
        if (!this.injected) {
            // The casts require this object to be a DetailActivity whose generated component
            // implements DetailInjector; otherwise they throw ClassCastException.
            this.injected = true;
            ((DetailInjector) ((GeneratedComponentManagerHolder) UnsafeCasts.unsafeCast(this)).generatedComponent()).inject((DetailActivity) UnsafeCasts.unsafeCast(this));
        }
    }
}
