package numbers

/** Maps this fraction (0 to 1) onto the range from [start] to [end]: [start] at 0, [end] at 1. */
fun Float.map(start: Float, end: Float): Float = start + (end - start) * this
