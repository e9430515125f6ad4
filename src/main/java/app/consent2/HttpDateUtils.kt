package app.consent2

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Utilities for formatting and parsing HTTP dates and generic calendar strings.
 */
class HttpDateUtils {

    /**
     * Each call creates a new SimpleDateFormat, because instances are not thread-safe.
     */
    companion object {

        /**
         * Formats [date] as an HTTP-date string in RFC 1123 format with GMT timezone.
         */
        fun formatHttpDate(date: Calendar): String {
            val formatter = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
            // The zone is forced to GMT so the output is the same on every device, e.g. "…14:30:00
            // GMT".
            formatter.timeZone = TimeZone.getTimeZone("GMT")
            return formatter.format(date.time)
        }

        /**
         * Formats [date] using [format] and the default locale.
         */
        fun formatDate(date: Calendar, format: String): String {
            val formatter = SimpleDateFormat(format, Locale.getDefault())
            return formatter.format(date.time)
        }

        /**
         * Parses an HTTP-date string in RFC 1123 format into a [Calendar].
         */
        fun parseHttpDate(date: String): Calendar {
            // The parsed zone comes from the "z" field of the string, not from the formatter's
            // zone.
            val formatter = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
            val calendar = Calendar.getInstance(formatter.timeZone)
            // parse throws ParseException on text that does not match the pattern; callers get the
            // exception.
            calendar.time = formatter.parse(date)
            return calendar
        }

        /**
         * Returns `true` if [dateToCheck] is after [oldDate], or if either of them is `null`.
         */
        fun isDateAfter(oldDate: String?, dateToCheck: String?): Boolean {
            // A missing date counts as newer, so an unknown state is treated as changed.
            if (oldDate == null || dateToCheck == null) return true
            return parseHttpDate(dateToCheck).after(parseHttpDate(oldDate))
        }
    }
}
