/*
 * Defers member injection of this activity until its context is available: the constructor
 * registers a listener whose callback calls inject(), which takes the Hilt generated component,
 * casts it to ReportIssueInjector and hands it this instance cast to ReportIssueActivity.
 */
package flipboard.jira;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

import flipboard.activities.FlipboardActivity;

public abstract class ReportIssueBaseActivity extends FlipboardActivity {
    private boolean injected = false;

    ReportIssueBaseActivity() {
        registerInjectionListener();
    }

    private void registerInjectionListener() {
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                inject();
            }
        });
    }

    @Override
    protected void inject() {
        // The flag makes repeated calls, from the listener or elsewhere, inject only once.
        if (!injected) {
            injected = true;
            ((ReportIssueInjector) ((GeneratedComponentManagerHolder) UnsafeCasts.unsafeCast(this)).generatedComponent())
                    .inject((ReportIssueActivity) UnsafeCasts.unsafeCast(this));
        }
    }
}
