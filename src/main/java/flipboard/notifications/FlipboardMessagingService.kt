/*
 * Turns each incoming push into a NotificationMessage and passes it on. The payload's string map
 * is first rebuilt as a Gson JsonObject. Empty payloads and those Helpshift handles stop early,
 * and unreadable ones are logged and dropped. A new token updates both the backend registration
 * and Helpshift.
 */
package flipboard.notifications

import app.ads2.HelpshiftHelper
import app.push.PushHelper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import flipboard.json.Json
import flipboard.model.NotificationMessage
import flipboard.util.FlipLog

/**
 * Receives the app's push messages from Firebase Cloud Messaging. Helpshift's own pushes go to
 * Helpshift; every other message is read as a [NotificationMessage] and handed to
 * [NotificationDispatcher], which decides whether and how it is shown.
 */
class FlipboardMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // An empty map is dropped before Helpshift sees it; when handlePush returns true, nothing
        // more is done with the message.
        if (data.isEmpty() || HelpshiftHelper.handlePush(data)) {
            return
        }
        val notificationMessage = toNotificationMessage(data)
        if (notificationMessage == null) {
            FlipLog.mainLog.warn("Unreadable push message: %s", data)
            return
        }
        NotificationDispatcher.handleMessage(applicationContext, notificationMessage)
    }

    /** A new token: the backend and Helpshift must send to it from now on. */
    override fun onNewToken(token: String) {
        PushHelper.updateRegistration()
        HelpshiftHelper.registerToken(token)
    }

    companion object {
        /**
         * The payload's keys are the message's fields; a value holding a JSON object or array (such
         * as "group") is read as JSON, the others as text (numbers such as "dateSent" are read from
         * their text).
         */
        fun toNotificationMessage(data: Map<String, String>): NotificationMessage? {
            val json = JsonObject()
            for ((key, value) in data) {
                val trimmed = value.trim()
                // Only values starting with a brace or a bracket are tried as JSON. For example,
                // group={"id":1} becomes an object, while a value that starts with a brace but
                // fails to parse falls back to a text property.
                if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                    try {
                        json.add(key, JsonParser.parseString(trimmed))
                        continue
                    } catch (e: RuntimeException) {
                        // Not JSON after all: kept as text below.
                    }
                }
                // The value is stored as it arrived, without the trimming used for the JSON check.
                json.addProperty(key, value)
            }
            // A payload that Gson cannot map onto NotificationMessage gives null, which
            // onMessageReceived logs and drops.
            return try {
                Json.getGson().fromJson(json, NotificationMessage::class.java)
            } catch (e: RuntimeException) {
                null
            }
        }
    }
}
