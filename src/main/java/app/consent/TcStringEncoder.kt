/*
 * Builds a TCF core-segment bit string by appending each field in a fixed order and width to a
 * BitWriter, then packs the bits into bytes and base64url-encodes them. Created and LastUpdated
 * both get the same timestamp. Vendor consents go out as a plain bit field sized by the given
 * list. Legitimate interests, special feature opt-ins and publisher restrictions are always
 * written empty.
 */
package app.consent

import android.util.Base64

/**
 * Writes the core segment of an IAB TCF v2 consent string (policy version 4): the record of which
 * purposes and which vendors the user consented to, base64url-encoded without padding.
 */
internal object TcStringEncoder {

    fun encode(
        createdMillis: Long,
        cmpId: Int,
        cmpVersion: Int,
        language: String,
        purposeConsents: List<Boolean>,
        vendorConsents: List<Boolean>,
        publisherCountry: String
    ): String {
        val bits = BitWriter()
        // Timestamps are stored in tenths of a second with integer division, e.g.
        // 1,700,000,000,123 ms gives 17,000,000,001.
        val deciseconds = createdMillis / 100
        bits.write(2, 6)                 // Version
        bits.write(deciseconds, 36)      // Created
        bits.write(deciseconds, 36)      // LastUpdated
        bits.write(cmpId.toLong(), 12)
        bits.write(cmpVersion.toLong(), 12)
        bits.write(1, 6)                 // ConsentScreen
        bits.writeLetters(language)      // ConsentLanguage
        bits.write(0, 12)                // VendorListVersion
        bits.write(4, 6)                 // TcfPolicyVersion
        bits.write(1, 1)                 // IsServiceSpecific
        bits.write(0, 1)                 // UseNonStandardTexts
        bits.write(0, 12)                // SpecialFeatureOptIns
        for (i in 0 until 24) {          // PurposesConsent
            // Exactly 24 purpose bits are written. A shorter list is padded with false through
            // getOrElse, and entries past index 23 are ignored.
            bits.write(if (purposeConsents.getOrElse(i) { false }) 1 else 0, 1)
        }
        bits.write(0, 24)                // PurposesLITransparency
        bits.write(0, 1)                 // PurposeOneTreatment
        bits.writeLetters(publisherCountry)
        // The list size is the highest vendor id, so list index i stands for vendor i + 1 in the
        // bit field that follows.
        bits.write(vendorConsents.size.toLong(), 16) // MaxVendorId
        bits.write(0, 1)                 // IsRangeEncoding: a bit field follows
        vendorConsents.forEach { bits.write(if (it) 1 else 0, 1) }
        bits.write(0, 16)                // Legitimate interests: MaxVendorId 0
        bits.write(0, 1)
        bits.write(0, 12)                // NumPubRestrictions
        return Base64.encodeToString(bits.toBytes(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    private class BitWriter {
        private val bits = StringBuilder()

        /**
         * Appends the low width bits of value, most significant first, and drops any higher bits,
         * e.g. write(5, 3) appends 101.
         */
        fun write(value: Long, width: Int) {
            for (i in width - 1 downTo 0) {
                bits.append(if ((value shr i) and 1L == 1L) '1' else '0')
            }
        }

        fun write(value: Int, width: Int) = write(value.toLong(), width)

        /** Two letters, each as its distance from 'A' in 6 bits. */
        fun writeLetters(letters: String) {
            // Missing letters are padded with 'A' (value 0), and characters outside 'A'..'A'+63
            // are clamped into 0..63, so "en" is written as 4 and 13.
            val upper = letters.uppercase().padEnd(2, 'A')
            write((upper[0] - 'A').toLong().coerceIn(0, 63), 6)
            write((upper[1] - 'A').toLong().coerceIn(0, 63), 6)
        }

        fun toBytes(): ByteArray {
            // Rounds the length up to whole bytes and leaves the unused low bits of the last byte
            // at 0, e.g. 250 bits fill 32 bytes.
            val bytes = ByteArray((bits.length + 7) / 8)
            for (i in bits.indices) {
                if (bits[i] == '1') {
                    // Bit i goes into byte i / 8 at position i % 8, counted from the high bit,
                    // e.g. i = 9 sets 0x40 in byte 1.
                    bytes[i / 8] = (bytes[i / 8].toInt() or (0x80 ushr (i % 8))).toByte()
                }
            }
            return bytes
        }
    }
}
