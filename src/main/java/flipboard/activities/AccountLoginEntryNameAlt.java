package flipboard.activities;

/**
 * Holds a class name as a plain string.
 */

public final class AccountLoginEntryNameAlt {

    /**
     * Binary name of a nested class of AccountLoginActivity.
     */
    public static String accountLoginEntryClassNameAlt =
            "flipboard.activities.AccountLoginActivity$AccountLoginState";
}
