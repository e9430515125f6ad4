/*
 * Duplicate of FlipClassNames: the same class-name string in a separate static field.
 */
package flipboard.activities;

public final class FlipClassNamesAlt {
    public static String flipActivityClassAlt = "flipboard.activities.BranchInviteDialog";
}
