/*
 * Keeps one wake-up aimed at the earliest pending reminder reported by Store, and offers an
 * immediate send. schedule cancels the current alarm, then either cancels the backup timer work
 * when nothing is pending or sets an alarm plus a delayed WorkManager request for the same time.
 * Each call replaces the previous alarm and timer, so calling it again after the queue changes
 * moves the wake-up; SendWorker calls it after every sweep. runNow enqueues a send under a
 * separate unique name.
 */
package com.garralix.sms

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

/**
 * Puts the next wake-up where it has to be: one alarm aimed at the earliest
 * pending reminder in the store, backed by a delayed work request.
 */
object Scheduler {

    /**
     * Two unique work names: the timer is replaced on every schedule call, while a pending
     * send-now request is kept.
     */
    private const val WORK_TIMER = "slpa-sms-timer"
    private const val WORK_NOW = "slpa-sms-send"

    /** Re-point the alarm at the earliest pending reminder. */
    fun schedule(context: Context) {
        val c = context.applicationContext
        val next = Store(c).nextAt()
        val am = c.getSystemService(AlarmManager::class.java) ?: return

        // alarmIntent returns a matching PendingIntent each time, which lets cancel remove the
        // alarm set by an earlier call.
        val pending = alarmIntent(c)
        am.cancel(pending)

        if (next == 0L) {
            // nothing to do; cancel the WorkManager counterpart too
            WorkManager.getInstance(c).cancelUniqueWork(WORK_TIMER)
            return
        }

        // Example: a next time two minutes ago gives fireAt = now + 5000, while a next time an
        // hour ahead is used as is; the work delay below is therefore at least five seconds.
        val now = System.currentTimeMillis()
        // a time that is already past fires in a few seconds
        val fireAt = maxOf(next, now + 5_000)

        // exact alarms from Android 12 need explicit permission; without it
        // setAndAllowWhileIdle is still allowed
        try {
            // canScheduleExactAlarms exists only from API 31 (S), hence the version guard before
            // calling it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pending)
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pending)
            }
        } catch (_: Exception) {
            // This fallback runs when the first call throws, for example a SecurityException from
            // the exact call.
            try {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pending)
            } catch (_: Exception) {
                // alarms unavailable; the work request below still runs
            }
        }

        // the same send as a delayed work request, as a backup for the alarm
        val work = OneTimeWorkRequest.Builder(SendWorker::class.java)
            .setInitialDelay(fireAt - now, TimeUnit.MILLISECONDS)
            .build()
        // REPLACE drops any earlier timer, so only the newest fireAt stays queued.
        WorkManager.getInstance(c).enqueueUniqueWork(WORK_TIMER, ExistingWorkPolicy.REPLACE, work)
    }

    /** The "send now" button: sends whatever is due right away. */
    fun runNow(context: Context) {
        // Expedited when quota allows; otherwise the request runs as ordinary work instead of
        // failing.
        val work = OneTimeWorkRequest.Builder(SendWorker::class.java)
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()
        // KEEP ignores a second request while a send-now request is still pending or running.
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(WORK_NOW, ExistingWorkPolicy.KEEP, work)
    }

    /**
     * The fixed request code and the explicit AlarmReceiver intent identify one alarm slot shared
     * by every schedule call.
     */
    private fun alarmIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            7301,
            Intent(context, AlarmReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
}
