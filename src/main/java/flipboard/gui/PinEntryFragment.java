/*
 * Lock-screen fragment that checks a typed PIN with FlipboardManager.isPinMatch when the submit
 * button is clicked or Enter is pressed. On a match it saves the PIN under "last_used", finishes
 * the host activity and starts homeActivityClass in a new task; on a miss it only shows a toast.
 * The pinAccepted flag links submitPin to onDestroy, which decides from it whether to send the
 * quit broadcast.
 */
package flipboard.gui;

import app.feed.text.QuitBroadcasts;
import app.feed.text.UiUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import flipboard.activities.LaunchActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.FlipboardFragment;
import flipboard.core.R;
import flipboard.service.FlipboardManager;

/**
 * Fragment containing a PIN entry box
 */
public class PinEntryFragment extends FlipboardFragment {
    private EditText pinInput;
    /**
     * Public and mutable. It is read only when a PIN is accepted and defaults to LaunchActivity.
     */
    public static Class<? extends Activity> homeActivityClass = LaunchActivity.class;
    private boolean pinAccepted;

    public static Fragment newInstance() {
        return new PinEntryFragment();
    }

    public void submitPin() {
        // String.valueOf turns a null text value into the string "null" instead of throwing.
        String s = String.valueOf(pinInput.getText());
        FlipboardActivity activity = getFlipboardActivity();

        // The success path needs both a host activity and a matching PIN.
        if (activity != null && FlipboardManager.getInstance().isPinMatch(s)) {
            // Nice work
            FlipboardManager.getInstance().getSharedPreferences().edit().putString("last_used", s).apply();
            UiUtils.showShortToast(activity, "Nicely done");

            // Set before finish() so that the onDestroy that follows does not send the quit
            // broadcast.
            pinAccepted = true;

            // Go to the main screen
            activity.finish();
            Intent intent = new Intent(activity, homeActivityClass);
            // The home screen starts in a new task after the current activity has been told to
            // finish.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);

            UiUtils.hideKeyboardInActivity(activity);
            return;
        }
        Context context = requireContext();
        // Invalid pin
        UiUtils.showShortToast(context, "That's not valid");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        Window window = activity.getWindow();
        // Shows the soft keyboard when the window gains focus and resizes the layout around it, so
        // the PIN box is ready for typing.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pin_screen, container, false);
        pinInput = (EditText) view.findViewById(R.id.pin_input);
        View submitButton = view.findViewById(R.id.pin_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPin();
            }
        });
        pinInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter submits, so one press does not submit twice.
                // Other keys return false and reach the EditText as usual.
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    submitPin();
                    return true;
                }
                return false;
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!pinAccepted && !requireActivity().isChangingConfigurations()) {
            // Any teardown without a correct PIN, including going back, sends the quit broadcast;
            // a recreation for a configuration change (a rotation) does not.
            Context context = requireContext();
            QuitBroadcasts.sendQuitBroadcast(context);
        }
    }
}
