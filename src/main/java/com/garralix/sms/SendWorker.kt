/*
 * Runs one sending sweep under WorkManager. It takes the jobs Store reports as due, sends each
 * through SmsSender with a pause between messages, and writes each outcome back to Store. A failed
 * job is queued again ten minutes later until the try limit or the job's deadline is reached, and
 * is then marked failed. After the sweep it points the Scheduler at the next pending job and posts
 * a summary notification. A lock shared across instances in the process serializes sweeps, and a
 * partial wake lock keeps the CPU awake for at most ten minutes.
 */
package com.garralix.sms

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.PowerManager

import androidx.core.content.ContextCompat
import androidx.work.ForegroundInfo
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Sends whatever is due, with a pause between messages.
 */
class SendWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val c = applicationContext
        val store = Store(c)
        val pm = c.getSystemService(PowerManager::class.java)
        val wake = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_TAG)
        // Because of the timeout, a sweep that runs longer than WAKE_LOCK_TIMEOUT_MILLIS continues
        // without the wake lock.
        wake?.acquire(WAKE_LOCK_TIMEOUT_MILLIS)
        var sent = 0
        var failed = 0

        try {
            // One sender at a time, so two sweeps never work the same queue.
            synchronized(LOCK) {
                // Due jobs are read once, inside the lock; the index drives the pause, so the
                // first message goes out without delay.
                store.due(System.currentTimeMillis()).forEachIndexed { i, job ->
                    if (isStopped) return@forEachIndexed
                    // A stopped worker leaves the remaining jobs unchanged for a later sweep;
                    // three due jobs mean two sleeps, six seconds in all.
                    if (i > 0) Thread.sleep(PAUSE_BETWEEN_SMS_MILLIS)

                    // Permission is checked again for each message because it can change
                    // mid-sweep; null means success and any string is the error.
                    val err =
                        if (ContextCompat.checkSelfPermission(c, Manifest.permission.SEND_SMS) ==
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            SmsSender.send(c, job.to, job.text)
                        } else {
                            "the app is not allowed to send SMS " +
                                "(open Phone SMS sender and tap Allow SMS)"
                        }
                    val now = System.currentTimeMillis()
                    if (err == null) {
                        job.state = "sent"
                        job.doneAt = now
                        job.error = ""
                        // Text is cleared once a job is finished, whether sent or failed, so
                        // message bodies are not kept in the store.
                        job.text = ""
                        sent++
                    } else {
                        job.tries += 1
                        job.error = err
                        // A failure is queued again after RETRY_MILLIS until the
                        // maximum number of tries or the job's deadline is reached.
                        val retryAt = now + RETRY_MILLIS
                        // Example: a failure at time t with until at t+5 min gives retryAt t+10
                        // min, which is past the deadline, so the job fails now; until of 0 or
                        // less means no deadline.
                        if (job.tries < store.maxTries() &&
                            (job.until <= 0L || retryAt < job.until)
                        ) {
                            // The retry is written as a new queued Job with the later time, doneAt
                            // 0 and the error kept, and the return skips the update of job below.
                            store.update(
                                Store.Job(
                                    job.id, job.to, job.text, retryAt, job.until,
                                    job.label, "queued", job.tries, 0L, err,
                                )
                            )
                            return@forEachIndexed
                        } else {
                            job.state = "failed"
                            job.doneAt = now
                            job.text = ""
                            failed++
                        }
                    }
                    store.update(job)
                }
            }
        } finally {
            // Released in finally, so an exception from sending or from the store does not leave
            // the CPU held.
            if (wake?.isHeld == true) wake.release()
        }

        // Runs after the lock is released, even after a stop, so the alarm moves to the next retry
        // or pending job.
        Scheduler.schedule(c)
        Notifier.result(c, sent, failed)
        // Returns success whenever the sweep completes; per-job failures are recorded in Store,
        // not through WorkManager retries.
        return Result.success()
    }

    /**
     * WorkManager asks for this when it runs expedited work as a foreground service on older
     * Android versions; it shows Notifier.working.
     */
    override fun getForegroundInfo(): ForegroundInfo {
        return ForegroundInfo(
            7302,
            Notifier.working(applicationContext),
        )
    }

    private companion object {
        const val WAKE_TAG = "slpa-sms:send"
        /**
         * Ten minutes in milliseconds before a failed job is tried again.
         */
        const val RETRY_MILLIS = 10 * 60 * 1000L
        // Pause between two messages.
        const val PAUSE_BETWEEN_SMS_MILLIS = 3_000L
        /**
         * Wake-lock timeout, also ten minutes.
         */
        const val WAKE_LOCK_TIMEOUT_MILLIS = 10 * 60 * 1000L
        /**
         * Shared by every SendWorker instance in this process only.
         */
        val LOCK = Any()
    }
}
