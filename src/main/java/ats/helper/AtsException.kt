package ats.helper

/**
 * An error of the ATS library (initialisation, envelope or bloom-filter failures) as handed to its
 * callbacks.
 */
class AtsException(message: String?, cause: Throwable? = null) : Exception(message, cause)
