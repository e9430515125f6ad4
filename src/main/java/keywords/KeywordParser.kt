/*
 * Two precompiled patterns that work as a pair: split with the first, then strip each piece with
 * the second.
 */
package keywords

/**
 * Splits text into keywords (brand-safety matching): [splitter] cuts at whitespace and
 * punctuation between words, [cleaner] removes what is left that is neither letter nor digit.
 */
object KeywordParser {
    /**
     * Apostrophes and hyphens are subtracted from the punctuation class, so "don't" and "e-mail"
     * stay whole when split.
     */
    val splitter = Regex("[\\s\\p{Punct}&&[^'\\-]]+")

    val cleaner = Regex("[^\\p{L}\\p{N}]")
}
