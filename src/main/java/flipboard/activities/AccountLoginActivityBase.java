/*
 * Performs a one-time dependency-injection step for the account login screen. The constructor
 * registers a context-available listener, and that listener calls inject. inject then hands this
 * activity to the generated component through onAccountLogin.
 */
package flipboard.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

public abstract class AccountLoginActivityBase extends FlipboardActivity {
    /**
     * Set on the first inject call, so the component sees this instance only once even if inject
     * runs again.
     */
    private boolean injected = false;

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
        if (!this.injected) {
            // Both casts need the runtime object to be an AccountLoginActivity and its component
            // to implement AccountLoginListener; otherwise a ClassCastException is thrown here.
            this.injected = true;
            ((AccountLoginListener) ((GeneratedComponentManagerHolder) UnsafeCasts.unsafeCast(this)).generatedComponent()).onAccountLogin((AccountLoginActivity) UnsafeCasts.unsafeCast(this));
        }
    }
}
