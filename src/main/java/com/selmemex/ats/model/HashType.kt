/*
 * Checks hash strings only by length and hex alphabet; hexLength is the digest size in bits
 * divided by four.
 */
package com.selmemex.ats.model

/**
 * The hashes an identifier (an e-mail address) may be given as, each a lowercase or uppercase hex
 * digest of fixed length.
 */
enum class HashType(val title: String, private val hexLength: Int) {
    MD5("MD5", 32),
    SHA1("SHA1", 40),
    SHA256("SHA256", 64);

    /** Whether [value] is a hex digest of this type's length. */
    fun isValid(value: String): Boolean =
        value.length == hexLength && value.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
}
