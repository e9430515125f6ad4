/*
 * Validates a map of hash strings against each HashType's isValid check and builds lowercase hex
 * digests with MD5, SHA-1 or SHA-256. Each digest is taken over the trimmed UTF-8 input, and each
 * byte becomes two hex characters.
 */
package app.consent2

import com.selmemex.ats.model.HashType
import java.security.MessageDigest

object HashHelper {

    fun validateHashes(hashes: Map<HashType, String?>): Result<String> {
        val nonEmpty = hashes.any { !it.value.isNullOrEmpty() }
        if (!nonEmpty) return Result.failure(Exception("All Hash value(s) are empty or null"))

        // Null and empty values are skipped, so one valid entry beside empty ones succeeds, and
        // only non-empty values that fail their type's check are reported.
        val invalid = hashes
            .filter { !it.value.isNullOrEmpty() }
            .filterNot { (type, value) -> value?.let(type::isValid) ?: true }

        if (invalid.isEmpty()) return Result.success("Contains valid hash value(s)")

        val titles = invalid.map { "${it.key.title} (${it.value})" }
        // One or two entries are joined with " & ", while three give "A (x), B (y) and C (z)".
        val joined = titles.takeIf { it.size <= 2 }?.joinToString(" & ")
            ?: (titles.dropLast(1).joinToString(", ") + " and " + titles.last())
        val message = "Invalid $joined hash values."
        return Result.failure(Exception(message))
    }

    fun ByteArray.toHex(): String =
        joinToString(separator = "") { byte -> "%02x".format(byte) }

    private fun digestToHex(input: String, algorithm: MessageDigest): String {
        val bytes = algorithm.digest(input.trim().toByteArray(Charsets.UTF_8))
        return bytes.toHex()
    }

    fun md5Hex(input: String): String = digestToHex(input, MessageDigest.getInstance("MD5"))

    fun sha1Hex(input: String): String = digestToHex(input, MessageDigest.getInstance("SHA-1"))

    fun sha256Hex(input: String): String = digestToHex(input, MessageDigest.getInstance("SHA-256"))
}
