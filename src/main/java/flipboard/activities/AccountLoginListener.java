/*
 * Declares one callback that is handed an AccountLoginActivity instance.
 */
package flipboard.activities;

public interface AccountLoginListener {
    void onAccountLogin(AccountLoginActivity accountLoginActivity);
}
