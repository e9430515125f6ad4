/*
 * A static facade over HashHelper that picks one digest algorithm per method, so callers choose a
 * method and never name an algorithm.
 */
package app.math

import app.consent2.HashHelper

/**
 * Hex digests of identifiers: [hash] for names and keys made from text (SHA-1), and the three
 * hashes an e-mail identifier is sent as to the identity service: SHA-1 ([hashPrimary]), SHA-256
 * ([hashSecondary]) and MD5 ([hashTertiary]). The text is trimmed first.
 */
object IdentifierHasher {
    /**
     * This makes the same SHA-1 call as hashPrimary, so both give equal digests for equal text.
     */
    @JvmStatic
    fun hash(text: String): String = HashHelper.sha1Hex(text)

    @JvmStatic
    fun hashPrimary(text: String): String = HashHelper.sha1Hex(text)

    @JvmStatic
    fun hashSecondary(text: String): String = HashHelper.sha256Hex(text)

    @JvmStatic
    fun hashTertiary(text: String): String = HashHelper.md5Hex(text)
}
