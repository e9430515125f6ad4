/*
 * Declares one callback that receives the FirstLaunchCoverActivity instance it concerns.
 */
package flipboard.activities;

public interface FirstLaunchCoverListener {
    void onCoverAction(FirstLaunchCoverActivity activity);
}
