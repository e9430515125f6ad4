/*
 * Validates email addresses and phone numbers with regular expressions; the email check must match
 * the whole string, while the phone check only strips characters.
 */
package app.consent2

import java.util.regex.Matcher
import java.util.regex.Pattern

class InputValidator {
    fun isValidEmail(email: String): Boolean {
        // Matching is case-sensitive, so uppercase letters fail; the lookaheads cap the address at
        // 320 characters and reject consecutive dots.
        val emailRegex = "^(?=.{1,320}\$)(?!.*\\.\\.)[a-z0-9.!#\$%&'*+\\/=?^_`\\{|\\}~-]{1,64}@(?:[a-z0-9-]{1,63}\\.?)+(?:[a-z]{2,}|xn--[a-z0-9]+)$"
        val pattern = Pattern.compile(emailRegex)
        return pattern.matcher(email).matches()
    }

    fun isValidPhoneNumber(phoneNumber: String):Boolean {
        val regex1 = "[^0-9]"
        val pattern1: Pattern = Pattern.compile(regex1)
        val matcher1: Matcher = pattern1.matcher(phoneNumber)
        var numericOnlyString: String = matcher1.replaceAll("")

        // Leading zeros go, but "000" becomes "0", so the result is empty only when the input had
        // no digits.
        val regex2 = "^0+(?!\$)"
        val pattern2: Pattern = Pattern.compile(regex2)
        val matcher2: Matcher = pattern2.matcher(numericOnlyString)
        numericOnlyString = matcher2.replaceAll("")
        return numericOnlyString.isNotEmpty()
    }

}
