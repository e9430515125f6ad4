/*
 * Reports a flag whose value is fixed at true, taking no inputs.
 */
package flipboard.activities;

public final class AlwaysEnabledFlagC
{
    public static boolean isEnabled()
    {
        return true;
    }
}
