package util

/** The value [fraction] of the way from [start] to [end]: [start] at 0, [end] at 1. */
fun lerp(fraction: Float, start: Float, end: Float): Float = start + (end - start) * fraction
