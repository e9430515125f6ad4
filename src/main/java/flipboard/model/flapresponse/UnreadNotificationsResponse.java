/*
 * Response that adds a map from string keys to unread counts.
 */
package flipboard.model.flapresponse;

import java.util.Map;

public class UnreadNotificationsResponse extends FlipboardBaseResponse {

    public Map<String, Integer> unreadcounts;
}
