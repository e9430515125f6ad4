/*
 * Plain JSON model for an author's names, user id and image.
 */
package flipboard.model;

import flipboard.json.JsonObject2;

public class Author extends JsonObject2 {
    public String authorDisplayName;
    public String authorUsername;
    public String userid;
    public Image authorImage;
}
