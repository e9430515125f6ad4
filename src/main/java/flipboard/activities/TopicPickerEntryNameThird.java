package flipboard.activities;

/**
 * Holds a class name as a plain string.
 */
public final class TopicPickerEntryNameThird {

    /**
     * Class name kept as a non-final static field.
     */
    public static String topicPickerFallbackClassName =
            "flipboard.activities.BranchLaunchState";
}
