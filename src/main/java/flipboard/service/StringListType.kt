/*
 * Gson TypeToken subclass that captures the generic type List<String> for deserialization.
 */
package flipboard.service

import com.google.gson.reflect.TypeToken

internal class StringListType : TypeToken<List<String>>()
