package flipboard.jira

import Zc.l_2
import Zc.o_2
import cd.f_2
import flipboard.jira.model.User
import flipboard.service.FlipboardManager

internal object UserSearchMapper : f_2<CharSequence, o_2<out List<User>>> {
    public override fun apply(newText: CharSequence): o_2<out List<User>> {
        // Blank or whitespace-only input skips the network and emits an empty list at once.
        if (newText.isBlank()) {
            return l_2.Z(emptyList<User>())
        }
        // Search errors are mapped to an empty list, so the stream keeps running for later input.
        return FlipboardManager.instance.jiraReporter.api.searchUsers(newText.toString()).g0(EmptyUserListFallback)
    }

    // A failed search shows no suggestions instead of an error.
    private object EmptyUserListFallback : f_2<Throwable, List<User>> {
        public override fun apply(it: Throwable): List<User> {
            return emptyList()
        }
    }
}
