/*
 * JSON model for a section offered during first-run setup, with its images and whether it starts
 * out preselected.
 */
package flipboard.model;

import flipboard.json.JsonObject2;

public class FirstRunSection extends JsonObject2 {

    public String title;
    public String remoteid;
    public String feedType;
    public String maskImageName;
    public String imageURL;
    public boolean preselected;
    public String selectedImageName;

}
