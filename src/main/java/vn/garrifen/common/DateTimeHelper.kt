package vn.garrifen.common

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateTimeHelper {
    /** [value] read with [pattern], or null when it does not match. */
    fun convertStringToDate(pattern: String, value: String): Date? =
        try {
            SimpleDateFormat(pattern, Locale.US).parse(value)
        } catch (e: Exception) {
            null
        }

    fun convertDateToString(pattern: String, date: Date?): String? =
        date?.let { SimpleDateFormat(pattern, Locale.US).format(it) }
}
