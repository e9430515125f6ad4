package flipboard.activities;

/**
 * Holds a class name as a plain string.
 */

public final class AccountLoginEntryName {

    /**
     * Binary name of a nested class of AccountLoginActivity.
     */
    public static String accountLoginEntryClassName =
            "flipboard.activities.AccountLoginActivity$AccountLoginState";
}
