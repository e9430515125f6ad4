/*
 * Builds and caches one case-insensitive whole-word regex per language code from that language's
 * keywords, with domains exposed as given.
 */
package flipboard.model

import androidx.collection.ArrayMap
import flipboard.json.JsonObject2
import java.util.regex.Pattern

class BrandSafetyKeys(
    val domains: Set<String> = emptySet(),
    private val keywords: Map<String, Set<String>> = emptyMap(),
) : JsonObject2() {
    private val regexMap = ArrayMap<String, Pattern>()

    private fun Collection<String>.asRegexPattern(): Pattern =
        buildString {
            append("(?i)")
            // Each keyword is quoted and wrapped in word boundaries, then joined with "|", so
            // {"war", "gun"} gives (?i)\b\Qwar\E\b|\b\Qgun\E\b.
            this@asRegexPattern.joinTo(this, "|") {
                "\\b${Pattern.quote(it)}\\b"
            }
        }.let { Pattern.compile(it) }

    /**
     * Synchronized because the ArrayMap cache is read and filled here.
     */
    @Synchronized
    fun getRegexForLanguage(languageCode: String): Pattern {
        val keywordSet = keywords[languageCode] ?: emptySet()

        val existingValue: Pattern? = regexMap[languageCode]
        if (existingValue != null) {
            return existingValue
        }

        val newRegex = keywordSet.asRegexPattern()
        regexMap.put(languageCode, newRegex)
        return newRegex
    }
}
