/*
 * Config model holding the default, choosable and topic-picker default section lists for first
 * launch.
 */
package flipboard.model;

import flipboard.json.JsonObject2;

import java.util.List;

public class ConfigFirstLaunch extends JsonObject2 {
    public List<FirstRunSection> DefaultSections;
    public List<FirstRunSection> SectionsToChooseFrom;
    public List<FirstRunSection> TopicPickerDefaultSections;
}
