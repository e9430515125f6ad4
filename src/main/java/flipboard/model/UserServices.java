/*
 * A JSON-mapped record of a user's id, name, connected services, eligibility flags, experiments
 * and state revision strings.
 */
package flipboard.model;

import flipboard.json.JsonObject2;

import java.util.List;
import java.util.Map;

public class UserServices extends JsonObject2 {
    public long userid;
    public String name;
    public boolean apEligible;
    public boolean apEnabled;
    public List<UserService> myServices;
    public StateRevisions stateRevisions;
    public Map<String, Object> experiments;
    /**
     * Wraps the user state revision as a string.
     */
    public static class StateRevisions extends JsonObject2 {
        public String user;
    }
}
