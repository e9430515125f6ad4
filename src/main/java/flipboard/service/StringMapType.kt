/*
 * Gson TypeToken subclass that captures the generic type Map<String, Any> for deserialization.
 */
package flipboard.service

import com.google.gson.reflect.TypeToken

internal class StringMapType : TypeToken<Map<String, Any>>()
