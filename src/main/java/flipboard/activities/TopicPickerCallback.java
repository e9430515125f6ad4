/*
 * Declares a one-method callback that receives a TopicPickerActivity.
 */
package flipboard.activities;

public interface TopicPickerCallback {
    void accept(TopicPickerActivity activity);
}
