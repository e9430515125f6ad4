/*
 * Gives Java callers a static method for the normalizeEmail extension, so Java and Kotlin code
 * produce the same address form.
 */
package app.math

import app.consent2.normalizeEmail

/** E-mail addresses in the one form that is hashed for identifiers; see [normalizeEmail]. */
object EmailNormalizer {
    @JvmStatic
    fun normalize(email: String): String = email.normalizeEmail()
}
