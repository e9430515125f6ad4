/*
 * JSON result model holding a list of community magazines.
 */
package flipboard.model;

import flipboard.json.JsonObject2;

import java.util.List;

public class CommunityListResult extends JsonObject2 {

    public List<Magazine> communities;

}
