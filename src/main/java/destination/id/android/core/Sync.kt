/*
 * Throttles periodic work by storing the epoch-millisecond time of the last run under a
 * caller-chosen key. Utils.syncData records the time under "data".
 */
package destination.id.android.core

import android.content.Context
import java.util.Calendar
import java.util.Date

object Sync {
    // interval is given in minutes
    fun isNeeded(context: Context, key: String, interval: Int): Boolean {
        // For example, if lastSync is 10:00 and interval is 30, this returns true only after
        // 10:30.
        val lastSync = Preferences(context).getLong(key)

        val cal = Calendar.getInstance()
        cal.timeInMillis = lastSync
        cal.add(Calendar.MINUTE, interval)

        val now = Date()
        return now.after(cal.time)
    }

    fun setSyncTime(context: Context, key: String) {
        Preferences(context).set(key, Date().time)
    }
}
