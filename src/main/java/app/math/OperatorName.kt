package app.math

import java.util.Locale

/**
 * The network operator name as usage events report it: trimmed, inner runs of white space made
 * one space, lower case, so the same operator is counted under one name.
 */
fun String.normalizeOperatorName(): String =
    trim().replace(Regex("\\s+"), " ").lowercase(Locale.US)
