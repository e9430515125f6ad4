/*
 * Config model for one edition: its name, language, locale and whether current.
 */
package flipboard.model;

import flipboard.json.JsonObject2;

public class ConfigEdition extends JsonObject2 {

    public boolean currentEdition;

    public String displayName;

    public String language;

    public String locale;

}
