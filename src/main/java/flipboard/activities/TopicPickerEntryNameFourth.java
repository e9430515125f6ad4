package flipboard.activities;

/**
 * Holds a class name as a plain string.
 */
public final class TopicPickerEntryNameFourth {

    /**
     * Class name kept as a non-final static field.
     */
    public static String topicPickerFallbackClassNameAlt =
            "flipboard.activities.BranchLaunchState";
}
