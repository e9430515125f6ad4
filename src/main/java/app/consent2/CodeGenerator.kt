package app.consent2

/**
 * Class responsible for generating random identifiers.
 *
 */
class CodeGenerator {

    /**
     * Generates a list of random 6-digit numeric codes.
     *
     * The number of generated codes is randomly chosen between 1 and 4.
     *
     * @return A list of randomly generated 6-digit numeric codes.
     */
    fun generateDigitCodes(): List<String> {
        val numericCharacters = '0'..'9'
        // The range is inclusive, so each call returns between 1 and 4 entries.
        val dataCount = (1..4).random()

        return List(dataCount) {
            (1..6).map { numericCharacters.random() }.joinToString("")
        }
    }

    /**
     * Generates a list of random tokens.
     *
     * The number of generated tokens is randomly chosen between 1 and 4.
     *
     * @return A list of randomly generated tokens.
     */
    fun generateTokens(): List<String> {
        // 65 characters are allowed (26 + 26 + 10 + 3), and each token is exactly 44 long.
        val allowedCharacters = ('A'..'Z') + ('a'..'z') + ('0'..'9') + '_' + '-' + '/'
        val dataCount = (1..4).random()

        return List(dataCount) {
            (1..44).map { allowedCharacters.random() }.joinToString("")
        }
    }

    /**
     * Generates a random envelope ID of specified length.
     *
     * The envelope ID can contain uppercase letters, lowercase letters, numbers, '_', and '-'.
     *
     * @param envelopeLength The desired length of the generated envelope ID.
     * @return A randomly generated envelope ID.
     */
    fun generateEnvelopeId(envelopeLength: Int): String {
        val allowedCharacters = ('A'..'Z') + ('a'..'z') + ('0'..'9') + '_' + '-'
        // A zero or negative length yields an empty range and therefore an empty string.
        return (1..envelopeLength).map { allowedCharacters.random() }.joinToString("")
    }
}
