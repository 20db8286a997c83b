/*
 * Builds a high-priority notification that shows the given text as body, expanded text and ticker
 * under the company title, posts it and returns the same object. On Android O and later the
 * channel is registered just before posting, so whichever call comes first also creates it.
 */
package com.zalvifen.taximeter.helps

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import com.zalvifen.taximeter.R

class MNotification {
    companion object {
        @JvmStatic
        fun createNotification(context: Context, text : String, ongoing : Boolean = true, notificationId: Int = Keys.NOTIFICATION_ID): Notification {

            // Tapping the notification opens the app's launch screen; the caller may be a service.
            val notificationIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            // Request code 0 with FLAG_UPDATE_CURRENT makes every call share one PendingIntent,
            // whose extras are replaced each time.
            val intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            val notificationBuilder: NotificationCompat.Builder =
                NotificationCompat.Builder(context, Keys.CHANNEL_ID)

            // The decoded bitmap is scaled to 128 by 128 pixels for the large icon, without
            // filtering.
            val icon = BitmapFactory.decodeResource(context.resources, R.drawable.taximeter)

            // setSmallIcon is called twice in this chain; the later drawable is the one kept.
            notificationBuilder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(Keys.COMPANY_NAME)
                .setContentText(text)
                .setOngoing(ongoing)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setSmallIcon(R.drawable.taximeter)
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(intent)
                .setTicker(text)

            val notification = notificationBuilder.build()
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val importance = NotificationManager.IMPORTANCE_HIGH
                val notificationChannel = NotificationChannel(Keys.CHANNEL_ID, Keys.COMPANY_NAME, importance)
                // A channel's importance cannot be changed by the app once created, so an existing
                // channel is kept and the new object is dropped.
                if (notificationManager.getNotificationChannel(Keys.CHANNEL_ID) == null) {
                    notificationManager.createNotificationChannel(notificationChannel)
                }
            }

            // Repeated calls with the same notificationId replace the shown notification.
            notificationManager.notify(notificationId, notification)

            return notification
        }
    }
}
