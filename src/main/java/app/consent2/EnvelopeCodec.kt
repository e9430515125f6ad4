package app.consent2

import android.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.encodeToString
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Locale

/**
 * Decodes a Base-64-encoded JSON array string into a [List] of strings (envelope segments).
 * Returns `null` on failure and logs the error.
 */
fun String.decodeSegments(): List<String>? {
    // A new Json instance is built on every call.
    val reading = Json { JsonConfigurer.configureJson(this) }
    return try {
        // Any failure, whether bad Base64, bad UTF-8 JSON or a wrong shape, returns null instead
        // of throwing.
        Base64.decode(this, Base64.DEFAULT)
            .toString(Charsets.UTF_8)
            .let { reading.decodeFromString<List<String>?>(it) }
    } catch (e: Exception) {
        logSevere("Error while decoding segments from envelope: " + e.localizedMessage)
        null
    }
}

/** Copies [inputStream] to this [File]; logs any failure as a warning. */
fun File.copyStreamToFile(inputStream: InputStream?) {
    try {
        // use closes the input even when it is null. A null input still creates or truncates this
        // file, but copies nothing into it.
        inputStream.use { input ->
            FileOutputStream(this).use { input?.copyTo(it) }
        }
    } catch (e: Exception) {
        logWarning("Error while copying file: " + e.localizedMessage)
    } finally {
        inputStream?.close()
    }
}

/**
 * Normalises an e-mail address by trimming and lowercasing it, dropping any "+" suffix of the
 * local part and, for gmail.com, the dots in the local part.
 */
fun String.normalizeEmail(): String {
    val parts = trim().split("@")
    // Input that has no "@" or more than one "@" is returned as is, without trimming.
    if (parts.size != 2) return this

    var (localPart, domainPart) = parts
    domainPart = domainPart.lowercase(Locale.ROOT)

    localPart = if (domainPart == "gmail.com") {
        localPart.substringBefore("+").replace(".", "")
    } else {
        localPart.substringBefore("+")
    }
    localPart = localPart.lowercase(Locale.ROOT)

    return "$localPart@$domainPart"
}

/** Encodes this list of strings as a Base-64 JSON array string. */
fun List<String>.encodeSegments(): String? {
    return try {
        // Output uses NO_WRAP, so it has no line breaks. decodeSegments reads it with DEFAULT,
        // which accepts this form.
        Json.encodeToString(this)
            .toByteArray(Charsets.UTF_8)
            .let { Base64.encodeToString(it, Base64.NO_WRAP) }
    } catch (e: Exception) {
        logSevere("Error while encoding segments from envelope: " + e.localizedMessage)
        null
    }
}
