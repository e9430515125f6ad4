/*
 * Validates the three hashes together by handing them to HashHelper, keyed by HashType.
 */
package com.selmemex.ats.model

import app.consent2.HashHelper
import ats.helper.AtsException

/**
 * An e-mail address given only as its hashes (hex SHA-1, SHA-256 and MD5 digests); at least one must
 * be present, and each present one must be a digest of its kind.
 */
data class LRHashedEmailIdentifier(
    val sha1: String?,
    val sha256: String?,
    val md5: String?
) : LRIdentifierData() {
    override fun isValid(): Validation {
        // A failed result becomes an AtsException that keeps the cause and its message. Success
        // leaves the error null, so Validation reports valid.
        val result = HashHelper.validateHashes(mapOf(HashType.SHA1 to sha1, HashType.SHA256 to sha256, HashType.MD5 to md5))
        return Validation(result.exceptionOrNull()?.let { AtsException(it.message, it) })
    }
}
