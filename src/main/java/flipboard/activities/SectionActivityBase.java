package flipboard.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

/**
 * Injects once, as soon as the activity's context becomes available.
 */
public abstract class SectionActivityBase extends FlipboardActivity {
    private boolean injected7 = false;

    SectionActivityBase() {
        registerInjectionListener();
    }

    private void registerInjectionListener() {
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                SectionActivityBase.this.inject();
            }
        });
    }

    @Override
    protected void inject() {
        // The flag stops a repeated context-available callback from injecting twice.
        if (!this.injected7) {
            this.injected7 = true;
            ((SectionInjector) ((fb.c_2) fb.e_2.a(this)).y()).inject((SectionActivity) fb.e_2.a(this));
        }
    }
}
