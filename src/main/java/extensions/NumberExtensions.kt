package extensions

/** The value kept within [min]..[max]. */
fun Float.clamp(min: Float, max: Float): Float = coerceIn(min, max)
