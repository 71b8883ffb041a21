package destination.id.android.core

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtils {

    private const val ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ"

    /**
     * Date of a Unix timestamp in seconds, as the server sends them.
     */
    @JvmStatic
    fun fromUnixTime(timestamp: Long): Date = Date(timestamp * 1000)

    /**
     * Date of an ISO 8601 string (as toISOString writes it) or a plain yyyy-MM-dd date; null when
     * it cannot be parsed.
     */
    @JvmStatic
    fun fromDateString(value: String): Date? {

        for (format in arrayOf(ISO_FORMAT, "yyyy-MM-dd")) {
            try {
                return SimpleDateFormat(format, Locale.US).parse(value)
            } catch (e: ParseException) {
            }
        }

        return null
    }

    @JvmStatic
    fun toISOString(date: Date): String = SimpleDateFormat(ISO_FORMAT, Locale.US).format(date)

    /**
     * Date as the screens show it, e.g. "17 Agustus 2018".
     */
    @JvmStatic
    fun toDisplayString(date: Date): String = SimpleDateFormat("d MMMM yyyy", Locale("in", "ID")).format(date)
}
