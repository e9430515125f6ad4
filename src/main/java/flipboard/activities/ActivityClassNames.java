/*
 * Holds one mutable static string naming a fully qualified activities-package class.
 */
package flipboard.activities;

public final class ActivityClassNames {
    public static String flipActivityClass = "flipboard.activities.BranchFirstLaunchViewModel";
}
