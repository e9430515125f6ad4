package flipboard.activities;

/**
 * Holds a class name as a plain string.
 */
public final class TopicPickerEntryName {

    /**
     * Binary name of a nested class of TopicPickerActivity.
     */
    public static String topicPickerEntryClassName =
            "flipboard.activities.TopicPickerActivity$TopicPickerViewModel";
}
