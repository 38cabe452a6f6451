/*
 * Creates the notification channel on demand and builds the two notifications this package posts:
 * an ongoing one while work runs and a summary of sent and failed counts. Both go through builder,
 * which first makes sure the channel exists and then attaches an intent that opens the app's
 * launch activity when one exists. result posts under a fixed id, so each new summary replaces the
 * previous one.
 */
package com.garralix.sms

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** Builds the notifications the service posts. */
object Notifier {

    /**
     * Channel id shared by channel and builder; devices that already have a channel under an older
     * id keep that one as a separate channel.
     */
    private const val CHANNEL = "slpa_sms"

    /**
     * Runs before every build; the null check means an existing channel is left untouched and only
     * the first call creates it.
     */
    private fun channel(context: Context) {
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        if (mgr.getNotificationChannel(CHANNEL) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(
                        CHANNEL,
                        "Appointment SMS",
                        NotificationManager.IMPORTANCE_DEFAULT,
                    )
                    .apply {
                        description = "Shows when appointment reminders were sent from this phone"
                    }
            )
        }
    }

    private fun builder(context: Context, text: String): NotificationCompat.Builder {
        channel(context)
        // Null when the package has no launch intent, and the notification then has no tap action.
        val open: PendingIntent? =
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
                // notification; FLAG_IMMUTABLE is required when targeting Android 12 or later.
                PendingIntent.getActivity(
                    context,
                    0,
                    it,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            }
        return NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle("Appointment SMS")
            .setContentText(text)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(open)
    }

    /** Ongoing notification shown while reminders are being sent. */
    fun working(context: Context): Notification =
        builder(context, "Sending appointment reminders…")
            .setOngoing(true)
            .build()

    /**
     * Posts how many reminders were sent and how many failed. Quiet when
     * nothing was sent and nothing failed.
     */
    fun result(context: Context, sent: Int, failed: Int) {
        if (sent == 0 && failed == 0) return
        // For example sent=3, failed=1 gives "3 sent, 1 NOT sent…", and sent=0, failed=2 takes the
        // plural failure text.
        val text = when {
            failed == 0 -> if (sent == 1) "1 reminder sent." else "$sent reminders sent."
            sent == 0 ->
                if (failed == 1) "1 reminder could NOT be sent. Open the app to see why."
                else "$failed reminders could NOT be sent. Open the app to see why."
            else -> "$sent sent, $failed NOT sent. Open the app to see why."
        }
        try {
            // Posting under the same id replaces the earlier summary instead of stacking a new
            // one.
            NotificationManagerCompat.from(context).notify(7303, builder(context, text).build())
        } catch (_: SecurityException) {
            // notification permission not granted
        }
    }
}
