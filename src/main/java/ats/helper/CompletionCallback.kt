/*
 * A fun interface, so a Kotlin lambda can stand for it.
 */
package ats.helper

/**
 * Told when the SDK has finished initializing: [success], or the error that stopped it.
 */
fun interface CompletionCallback {
    fun onComplete(success: Boolean, error: AtsException?)
}
