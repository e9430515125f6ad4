/*
 * Injects the local TV activity once. A context-available listener registered in the constructor
 * triggers inject. inject passes this activity to the generated component viewed as a
 * FlipboardLocalTvInjector.
 */
package flipboard.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

public abstract class FlipboardLocalTvActivityBase extends FlipboardActivity {
    /**
     * Set before the injector call, so repeated inject calls on one instance return without
     * touching the component.
     */
    private boolean injected = false;

    FlipboardLocalTvActivityBase() {
        registerInjectionListener();
    }

    private void registerInjectionListener() {
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                FlipboardLocalTvActivityBase.this.inject();
            }
        });
    }

    @Override
    protected void inject() {
        if (!this.injected) {
            // Works only when this object is a FlipboardLocalTvActivity and its component
            // implements FlipboardLocalTvInjector; otherwise the casts fail with
            // ClassCastException.
            this.injected = true;
            ((FlipboardLocalTvInjector) ((GeneratedComponentManagerHolder) UnsafeCasts.unsafeCast(this)).generatedComponent()).inject((FlipboardLocalTvActivity) UnsafeCasts.unsafeCast(this));
        }
    }
}
