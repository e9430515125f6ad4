/*
 * Gson type token for List<String>, so the element type survives erasure during deserialization.
 */
package flipboard.gui.search

import com.google.gson.reflect.TypeToken

class StringListTypeToken : TypeToken<List<String>>()
