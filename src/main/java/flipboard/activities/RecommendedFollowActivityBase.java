/*
 * Injects the recommended-follow activity once. The constructor registers a context-available
 * listener that calls inject. inject gives this activity to the generated component as a
 * RecommendedFollowInjector.
 */
package flipboard.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

public abstract class RecommendedFollowActivityBase extends FlipboardActivity {
    /**
     * Becomes true on the first inject, making any later call on the same instance a no-op.
     */
    private boolean injected = false;

    RecommendedFollowActivityBase() {
        registerInjectionListener();
    }

    private void registerInjectionListener() {
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                RecommendedFollowActivityBase.this.inject();
            }
        });
    }

    @Override
    protected void inject() {
        if (!this.injected) {
            // Requires a RecommendedFollowActivity instance and a component implementing
            // RecommendedFollowInjector; otherwise the casts throw ClassCastException.
            this.injected = true;
            ((RecommendedFollowInjector) ((GeneratedComponentManagerHolder) UnsafeCasts.unsafeCast(this)).generatedComponent()).inject((RecommendedFollowActivity) UnsafeCasts.unsafeCast(this));
        }
    }
}
