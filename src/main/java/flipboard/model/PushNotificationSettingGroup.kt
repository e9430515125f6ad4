/*
 * Holds a group's title key and its list of setting strings.
 */
package flipboard.model

import flipboard.json.JsonObject2

class PushNotificationSettingGroup: JsonObject2() {

  /**
   * The setters are private, so other code can only read these values.
   */
  var titleKey: String? = null
    private set
  var settings: MutableList<String>? = null
    private set

  companion object {
    const val TITLE_KEY_SOCIAL      = "PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_SOCIAL"
    const val TITLE_KEY_CONTENT     = "PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_CONTENT"
  }

}
