package app.math

import java.security.MessageDigest

/**
 * One-way hashes of identifiers (emails, URLs, file keys) as lowercase hex, so the raw value is
 * never stored or sent.
 */
object IdentifierHasher {

    /** The MD5 of [value]: a short, stable key (cache file names, hashed friend emails). */
    @JvmStatic
    fun hash(value: String): String = digest("MD5", value)

    /** SHA-1: the first of the three email hashes an identity provider accepts. */
    @JvmStatic
    fun hashPrimary(value: String): String = digest("SHA-1", value)

    /** SHA-256: the second email hash. */
    @JvmStatic
    fun hashSecondary(value: String): String = digest("SHA-256", value)

    /** MD5: the third email hash. */
    @JvmStatic
    fun hashTertiary(value: String): String = digest("MD5", value)

    private fun digest(algorithm: String, value: String): String {
        val bytes = MessageDigest.getInstance(algorithm).digest(value.toByteArray(Charsets.UTF_8))
        val hex = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            hex.append(Character.forDigit((b.toInt() shr 4) and 0xf, 16))
            hex.append(Character.forDigit(b.toInt() and 0xf, 16))
        }
        return hex.toString()
    }
}
