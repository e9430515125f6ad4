/*
 * Subclasses supply isValid. A Validation counts as valid exactly when it holds no error, so the
 * error itself decides the verdict.
 */
package com.selmemex.ats.model

import ats.helper.AtsException

/**
 * A user identifier that an envelope is requested for. [isValid] tells whether it can be sent,
 * and why not.
 */
abstract class LRIdentifierData {
    abstract fun isValid(): Validation

    /** The outcome of a validity check: valid, or the error that says what is wrong. */
    class Validation(private val error: AtsException?) {
        fun isValid(): Boolean = error == null

        fun getError(): AtsException? = error
    }
}
