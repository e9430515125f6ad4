/*
 * Plain fields with no logic of their own: the section's remote id, its title and its image URL.
 */
package flipboard.model;

import flipboard.json.JsonObject2;

/**
 * One section of the default table of contents, as listed per locale in
 * firstLaunchFeedDirect.json.
 */
public class DefaultSectionInfo extends JsonObject2 {

    public String remoteid;
    public String title;
    public String imageURL;

}
