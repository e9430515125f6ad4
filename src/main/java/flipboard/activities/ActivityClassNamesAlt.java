/*
 * Holds the same class-name string as ActivityClassNames, in its own mutable field.
 */
package flipboard.activities;

public final class ActivityClassNamesAlt {
    public static String flipActivityClassAlt = "flipboard.activities.BranchFirstLaunchViewModel";
}
