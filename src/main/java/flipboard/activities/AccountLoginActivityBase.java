package flipboard.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

/**
 * Injects once, as soon as the activity's context becomes available.
 */
public abstract class AccountLoginActivityBase extends FlipboardActivity {
    private boolean injected2 = false;

    AccountLoginActivityBase() {
        registerInjectionListener();
    }

    private void registerInjectionListener() {
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                AccountLoginActivityBase.this.inject();
            }
        });
    }

    @Override
    protected void inject() {
        // The listener may fire more than once, and the flag limits the work to the first call.
        if (!this.injected2) {
            this.injected2 = true;
            ((AccountLoginListener) ((fb.c_2) fb.e_2.a(this)).y()).onAccountLogin((AccountLoginActivity) fb.e_2.a(this));
        }
    }
}
