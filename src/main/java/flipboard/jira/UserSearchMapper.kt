/*
 * Maps each search text to a user lookup for suggestions. Blank text returns an empty list without
 * a request. Lookup errors also become an empty list, so the returned source ends normally rather
 * than with an error.
 */
package flipboard.jira

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
import flipboard.jira.model.User
import flipboard.service.FlipboardManager

internal object UserSearchMapper : Function<CharSequence, ObservableSource<out List<User>>> {
    public override fun apply(newText: CharSequence): ObservableSource<out List<User>> {
        // isBlank treats whitespace-only text like empty text, so '  ' sends no request.
        if (newText.isBlank()) {
            return Observable.just(emptyList<User>())
        }
        return FlipboardManager.instance.jiraReporter.api.searchUsers(newText.toString()).onErrorReturn(EmptyUserListFallback)
    }

    // A failed search shows no suggestions instead of an error.
    private object EmptyUserListFallback : Function<Throwable, List<User>> {
        public override fun apply(it: Throwable): List<User> {
            return emptyList()
        }
    }
}
