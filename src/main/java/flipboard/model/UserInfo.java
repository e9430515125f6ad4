/*
 * Holds a user's account response: identity, connected services, saved states, experiments and
 * login details. The payload may arrive wrapped in a nested userInfo, so get() picks the nested
 * object when present, and empty() checks the states through it.
 */
package flipboard.model;

import flipboard.json.JsonObject2;

import java.util.List;
import java.util.Map;

public class UserInfo extends FlapObjectResult {
    public String userid;
    public String name;
    /**
     * When non-null, get() returns this nested object in place of the outer one.
     */
    public UserInfo userInfo;
    public List<UserService> myServices;
    public List<UserState.State> states;
    public boolean apEligible;
    public boolean apEnabled;
    public Map<String, Object> experiments;
    public boolean privateProfile;

    public List<Magazine> magazines;

    public static class LoginDetails extends JsonObject2 {
        public int error;
        public String msg;
    }

    public LoginDetails loginDetails;
    public boolean hasToc = true;
    public UserStatistics userState;

    /**
     * True when the effective info has no states list or an empty one. UserState(UserInfo) needs
     * this to be false because it reads the first state.
     */
    public boolean empty() {
        UserInfo info = get();
        return info.states == null || info.states.size() == 0;
    }

    public UserInfo get() {
        return userInfo == null ? this : userInfo;
    }
}
