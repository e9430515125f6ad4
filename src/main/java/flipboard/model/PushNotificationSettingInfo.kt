/*
 * Holds setting groups; the lookup by title key returns the first matching group's settings, or
 * null when groups is null or no key matches.
 */
package flipboard.model

import flipboard.json.JsonObject2

class PushNotificationSettingInfo: JsonObject2() {

  var groups: MutableList<PushNotificationSettingGroup>? = null
    private set

  fun getSettingsForGroup(groupTitleKey: String): List<String>? {
    return groups?.firstOrNull { it.titleKey == groupTitleKey }?.settings
  }

}
