/*
 * Config model listing content-guide folders and the available editions.
 */
package flipboard.model;

import flipboard.json.JsonObject2;

import java.util.List;

public class ConfigContentGuide extends JsonObject2 {

    public List<ConfigFolder> sections;

    public List<ConfigEdition> editions;

}
