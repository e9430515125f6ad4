/*
 * Codes are not consecutive from zero, so lookups must compare code, not ordinal.
 */
package com.selmemex.ats.model

/**
 * The kinds of envelope the identity service issues, by the type code it uses in requests ("et")
 * and answers ("type"); each fills its own field of [Envelope].
 */
enum class EnvelopeType(val code: Int) {
    SELMEMEX(19),
    FACEBOOK(24),
    PAIR(25),
    GOOGLESSP(26),
    ATSDIRECT(27)
}
