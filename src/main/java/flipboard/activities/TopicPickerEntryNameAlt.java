package flipboard.activities;

/**
 * Holds a class name as a plain string.
 */
public final class TopicPickerEntryNameAlt {

    /**
     * Binary name of a nested class of TopicPickerActivity.
     */
    public static String topicPickerEntryClassNameAlt =
            "flipboard.activities.TopicPickerActivity$TopicPickerViewModel";
}
