/*
 * Shows a confirmation dialog with log-out and cancel buttons and returns the choice through the
 * activity result. The result starts as cancelled and turns to OK only on the positive button,
 * which also asks the manager to log out. The activity finishes whenever the dialog is dismissed.
 */
package flipboard.activities;

import app.math.StringFormatter;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import dialog.ActionSheetBuilder;
import dialog.DialogActionListener;
import flipboard.core.R;
import flipboard.service.FlipboardManager;

/**
 * Shows a log-out confirmation dialog and reports the user's choice as the activity result.
 */
public class LogOutActivity extends FlipboardActivity {
    @Override
    public String getScreenName() {
        return "logout";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting cancelled first means any dismissal other than the positive button reports
        // RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);

        ActionSheetBuilder actionSheetBuilder = new ActionSheetBuilder();
        actionSheetBuilder.setTitle(StringFormatter.format(getString(R.string.confirm_log_out_title_format), "Flipboard"));
        actionSheetBuilder.setPositiveButton(R.string.log_out);
        actionSheetBuilder.setNegativeButton(R.string.cancel_button);
        actionSheetBuilder.setMessage(R.string.confirm_sign_out_msg_flipboard);
        actionSheetBuilder.setListener(new DialogActionListener() {
            @Override
            public void onPositive(DialogFragment dialog) {
                setResult(Activity.RESULT_OK);
                dialog.dismiss();
                // The result is set before dismissing, so the finish triggered from onDismiss
                // already carries RESULT_OK.
                FlipboardManager.getInstance().logOut(LogOutActivity.this);
            }

            @Override
            public void onDismiss(DialogFragment dialog) {
                super.onDismiss(dialog);
                // Finishing on dismiss ties the activity's lifetime to the dialog, so it does not
                // stay open without it.
                finish();
            }
        });
        actionSheetBuilder.show(getSupportFragmentManager(), "sign_out");
    }
}
