/*
 * Answers membership queries against a bloom filter loaded from bytes; nothing is ever added to
 * it. The bit count and the number of hash functions are fixed at construction. Each query hashes
 * salt plus value once and probes hashCount bits derived from that hash.
 */
package app.bloomfilter

import java.nio.ByteBuffer
import java.security.MessageDigest
import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.roundToInt

/**
 * A bloom filter read from its binary form ([bloomFilterBinary]: the bit array, bit i in byte i / 8
 * at position i % 8) with the parameters it was built with: the [salt] put before each value, the
 * number of values put in ([size]) and its [accuracy] (1 - the false-positive rate).
 *
 * A value's bit positions come from the SHA-256 digest of salt + value (double hashing of its
 * first two 64-bit words); the number of hash functions is the optimum for the filter's bits and
 * [size], or, without a size, the one that gives [accuracy].
 */
class BloomFilter(
    private val bloomFilterBinary: ByteArray,
    private val salt: String,
    private val size: Int,
    private val accuracy: Double
) {
    /**
     * Eight bits per byte, e.g. 1,024 bytes give 8,192 bits.
     */
    private val bitCount: Long = bloomFilterBinary.size.toLong() * 8

    private val hashCount: Int = when {
        // Example: 8,192 bits for 1,000 values gives 8.192 × ln 2 ≈ 5.68, which rounds to 6
        // hashes.
        size > 0 -> ((bitCount.toDouble() / size) * ln(2.0)).roundToInt()
        // Example: an accuracy of 0.99 gives -ln(0.01) / ln 2 ≈ 6.64, which rounds up to 7.
        accuracy > 0.0 && accuracy < 1.0 -> ceil(-ln(1.0 - accuracy) / ln(2.0)).toInt()
        else -> 1
    }.coerceAtLeast(1)

    /** False when [value] was surely not put in; true when it probably was. */
    fun mightContain(value: String): Boolean {
        // An empty filter holds nothing, and floorMod by zero would throw.
        if (bitCount == 0L) return false
        val digest = ByteBuffer.wrap(
            MessageDigest.getInstance("SHA-256").digest((salt + value).toByteArray(Charsets.UTF_8))
        )
        val hash1 = digest.getLong(0)
        val hash2 = digest.getLong(8)
        for (i in 0 until hashCount) {
            // floorMod keeps the position between 0 and bitCount - 1 even when the sum is negative
            // or wraps around.
            val bit = Math.floorMod(hash1 + i * hash2, bitCount)
            val byte = bloomFilterBinary[(bit / 8).toInt()].toInt()
            // Example: bit 13 lies in byte 1 under mask 1 shl 5; any clear bit proves the value is
            // absent.
            if (byte and (1 shl (bit % 8).toInt()) == 0) return false
        }
        return true
    }
}
