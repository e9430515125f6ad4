/*
 * Injects the topic picker activity once. The constructor registers a context-available listener
 * that calls inject. inject gives this activity to the generated component through
 * TopicPickerCallback.accept.
 */
package flipboard.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

public abstract class TopicPickerActivityBase extends FlipboardActivity {
    /**
     * Guards inject so accept is called only once per activity instance.
     */
    private boolean injected = false;

    TopicPickerActivityBase() {
        registerInjectionListener();
    }

    private void registerInjectionListener() {
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                TopicPickerActivityBase.this.inject();
            }
        });
    }

    @Override
    protected void inject() {
        if (!this.injected) {
            // Requires a TopicPickerActivity whose component implements TopicPickerCallback;
            // otherwise the casts throw ClassCastException.
            this.injected = true;
            ((TopicPickerCallback) ((GeneratedComponentManagerHolder) UnsafeCasts.unsafeCast(this)).generatedComponent()).accept((TopicPickerActivity) UnsafeCasts.unsafeCast(this));
        }
    }
}
