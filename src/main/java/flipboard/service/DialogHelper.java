package flipboard.service;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import flipboard.activities.FlipboardActivity;
import flipboard.core.AppResources;

import dialog.ActionSheetBuilder;
import dialog.DialogActionListener;
import dialog.BaseDialogFragment;
import dialog.LoadingDialog;

public class DialogHelper {

    /**
     * Dismiss dialog with a specified tag.
     *
     * @param activity activity to which the dialog is attached
     * @param tag      dialog tag
     */
    static void dismissDialog(final FlipboardActivity activity, String tag) {
        // The cast fails with ClassCastException if a non-DialogFragment fragment holds this tag;
        // callers are expected to be on the main thread.
        DialogFragment dialogFragment = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(tag);

        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
    }

    /**
     * Dismiss a dialog with a specified tag at the next available opportunity.
     * This method can be called from background threads.
     *
     * @param activity activity to which the dialog is attached
     * @param tag      dialog tag
     */
    public static void dismissDialogAsync(final FlipboardActivity activity, final String tag) {
        if (activity == null) {
            return;
        }

        // Fragment transactions must run on the main thread, so the lookup and dismiss are posted
        // there.
        FlipboardManager.getInstance().runOnMain(new Runnable() {
            @Override
            public void run() {
                // Checked inside the runnable because the activity may stop being active between
                // posting and running.
                if (activity.isActive()) {
                    DialogFragment dialogFragment = (DialogFragment) activity.getSupportFragmentManager()
                            .findFragmentByTag(tag);

                    if (dialogFragment != null) {
                        dialogFragment.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Reports false for a null or inactive activity, so callers then go on to try showing the
     * dialog.
     */
    private static boolean isDialogShowing(FlipboardActivity activity, String tag) {
        if (activity != null && activity.isActive()) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            return fragmentManager.findFragmentByTag(tag) != null;
        }

        return false;
    }

    /**
     * Show an "Authenticating" dialog if one isn't already showing for the specified Activity.
     *
     * @param activity the Activity for which the dialog will be shown
     */
    public static void showAuthenticatingDialog(final FlipboardActivity activity) {
        // This check runs on the caller's thread before posting, so two quick calls can both pass
        // it and show two dialogs.
        if (activity != null && !isDialogShowing(activity, "authenticating")) {
            FlipboardManager.getInstance().runOnMain(new Runnable() {
                @Override
                public void run() {
                    // The activity may no longer be active by the time this runs on the main
                    // thread.
                    if (activity.isActive()) {
                        LoadingDialog dialog = new LoadingDialog();
                        dialog.setMessageRes(AppResources.string.authenticating);
                        // The tag must match the one checked above, or later calls will stack
                        // duplicates.
                        dialog.show(activity.getSupportFragmentManager(), "authenticating");
                    }
                }
            });
        }
    }

    /**
     * Show an error dialog.
     *
     * @param activity            activity to which the dialog is attached
     * @param title               dialog title
     * @param message             dialog message
     * @param finishActivityOnTap true if the activity should be finished when the user acts on the dialog
     */
    public static void showErrorDialog(final FlipboardActivity activity,
                                       final String title, final String message, final boolean finishActivityOnTap) {
        if (activity == null) {
            return;
        }

        FlipboardManager.getInstance().runOnMain(new Runnable() {
            @Override
            public void run() {
                // Also replaces any earlier error dialog, so at most one "error" dialog stays
                // attached.
                if (activity.isActive()) {
                    // Dismiss any currently-visible error dialog
                    dismissDialog(activity, "error");

                    ActionSheetBuilder builder = new ActionSheetBuilder();
                    builder.setTitle(title);
                    builder.setMessage(message);
                    builder.setPositiveButton(AppResources.string.ok_button);
                    builder.setListener(new DialogActionListener() {
                        @Override
                        public void onPositive(DialogFragment dialog) {
                            super.onPositive(dialog);
                            if (finishActivityOnTap) {
                                // This local shadows the outer activity and reads the dialog's
                                // current host instead, which is null once the dialog is detached.
                                final Activity activity = dialog.getActivity();
                                if (activity != null) {
                                    activity.finish();
                                }
                            }
                        }
                    });
                    // Shown under the same tag that dismissDialog looks up, which makes the
                    // replacement above work.
                    builder.show(activity.getSupportFragmentManager(), "error");
                }
            }
        });

    }

    /**
     * Show an "Loading" dialog if one isn't already showing for the specified Activity.
     *
     * @param activity the Activity for which the dialog will be shown
     */
    public static void showLoadingDialog(final FlipboardActivity activity) {
        if (activity != null && !isDialogShowing(activity, "loading")) {
            FlipboardManager.getInstance().runOnMain(new Runnable() {
                @Override
                public void run() {
                    // Unlike the authenticating dialog, this one is created before the activity
                    // check and cannot be cancelled by the user.
                    LoadingDialog dialog = new LoadingDialog();
                    if (activity.isActive()) {
                        dialog.setCancelable(false);
                        dialog.setMessageRes(AppResources.string.loading);
                        dialog.show(activity.getSupportFragmentManager(), "loading");
                    }
                }
            });
        }
    }


}
