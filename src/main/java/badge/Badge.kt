/*
 * Prepares the notification channel that lets the app icon carry a badge. setBadge can be called
 * at every start, because it creates the channel only when none with that id exists yet.
 */
package badge

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

object Badge {
    /** Makes sure the notification channel [id] exists and shows a badge on the app icon. */
    fun setBadge(context: Context, id: String) {
        // Notification channels exist only from Android O on; on older versions the call does
        // nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val manager = context.getSystemService(NotificationManager::class.java)
        if (manager.getNotificationChannel(id) == null) {
            // The id also serves as the channel's visible name.
            val channel = NotificationChannel(id, id, NotificationManager.IMPORTANCE_DEFAULT)
            channel.setShowBadge(true)
            manager.createNotificationChannel(channel)
        }
    }
}
