/*
 * Response model wrapping a list of magazines.
 */
package flipboard.model;

import flipboard.json.JsonObject2;

import java.util.List;

public class MagazineListResult extends JsonObject2 {
    public List<Magazine> magazines;
}
