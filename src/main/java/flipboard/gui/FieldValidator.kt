/*
 * Pairs an error message with a predicate. validate and isValid return the same result.
 */
package flipboard.gui

class FieldValidator internal constructor(val errorMessage: String, private val validatorCheck: (String) -> Boolean) {

    fun validate(input: String) = validatorCheck(input)

    fun isValid(input: String) = validate(input)
}
