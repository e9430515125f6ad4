/*
 * Same as AlwaysOnFlags: a stateless check that always returns true.
 */
package flipboard.activities;

public final class AlwaysOnFlagsAlt {
    public static boolean isEnabled() {
        return true;
    }
}
