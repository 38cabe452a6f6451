/*
 * The host for the example and the tests, under Robolectric: it does Tauri's part (an activity,
 * SmsPlugin(activity), load(webView), commands invoked by name with JSON arguments) and plays the
 * phone and the user where the plugin waits for them: the network's answer to each sent part,
 * permission dialogs and time passing. What left the phone, the notifications posted and the
 * settings pages opened are written to log.
 */
package com.garralix.sms

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.telephony.SmsManager
import android.webkit.WebView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.impl.WorkManagerImpl
import app.tauri.plugin.Invoke
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.time.Instant

class Host {
    val app = RuntimeEnvironment.getApplication()
    val log = mutableListOf<String>()

    /** Activity.RESULT_OK or an SmsManager error code, given to every part sent from now on. */
    var network = Activity.RESULT_OK

    val activity: Activity
    val plugin: SmsPlugin
    private val looper = shadowOf(Looper.getMainLooper())
    private val sms = shadowOf(app.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(1))
    private var answer: JSONObject? = null
    private var askedBefore: ShadowActivity.PermissionsRequest? = null
    private var lastNotification: Notification? = null

    init {
        // The phone: its clock at a fixed date, a Xiaomi with a SIM that is the default for SMS;
        // alarms fire as time passes.
        ShadowSystemClock.advanceBy(Duration.ofMillis(START - now()))
        ShadowBuild.setManufacturer("Xiaomi")
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1)
        ShadowAlarmManager.setAutoSchedule(true)
        // What the app's startup does, once per test: WorkManager with its default configuration.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, Configuration.Builder().build()))
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        plugin = SmsPlugin(activity)
        plugin.load(WebView(activity))
        settle()
    }

    private companion object {
        val START = Instant.parse("2026-01-05T08:00:00Z").toEpochMilli()
    }

    /** The clock the plugin reads (System.currentTimeMillis in its own code). */
    fun now(): Long = ShadowSystem.currentTimeMillis()

    /**
     * Invokes the named command and lets the phone work; answers the command's JSON, or null
     * while it waits for the user to answer a permission dialog.
     */
    fun call(command: String, args: String = "{}"): JSONObject? {
        answer = null
        val invoke = Invoke(args) { answer = JSONObject(it.getString("json")) }
        SmsPlugin::class.java.getMethod(command, Invoke::class.java).invoke(plugin, invoke)
        settle { answer != null || asked() != null }
        return answer
    }

    private fun asked() = shadowOf(activity).lastRequestedPermission?.takeIf { it !== askedBefore }

    /** The user answers the open permission dialog; answers the command's JSON once it is done. */
    fun permission(grant: Boolean): JSONObject? {
        val request = asked()!!
        askedBefore = request
        if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions)
        else shadowOf(app).denyPermissions(*request.requestedPermissions)
        plugin.onRequestPermissionsResult(request.requestCode)
        settle { answer != null || asked() != null }
        return answer
    }

    /** Time passes; each alarm and timer that comes due on the way fires and its work runs. */
    fun advance(millis: Long) {
        val end = SystemClock.uptimeMillis() + millis
        while (true) {
            val next = looper.nextScheduledTaskTime.toMillis()
            if (next == 0L || next > end) break
            looper.idleFor(Duration.ofMillis(maxOf(0L, next - SystemClock.uptimeMillis())))
            settle()
        }
        looper.idleFor(Duration.ofMillis(end - SystemClock.uptimeMillis()))
        settle()
    }

    /** Runs the main thread and answers sent parts until no work is due or running and done(). */
    private fun settle(done: () -> Boolean = { true }) {
        var quiet = 0
        while (quiet < 3) {
            looper.idle()
            val busy = answerSends() || workPending() || !done()
            quiet = if (busy) 0 else quiet + 1
            Thread.sleep(10)
        }
        record()
    }

    private fun answerSends(): Boolean {
        val single = sms.lastSentTextMessageParams
        val multi = sms.lastSentMultipartTextMessageParams
        val (to, parts, intents) = when {
            single != null -> Triple(single.destinationAddress, listOf(single.text), listOf(single.sentIntent))
            multi != null -> Triple(multi.destinationAddress, multi.parts, multi.sentIntents)
            else -> return false
        }
        sms.clearLastSentTextMessageParams()
        sms.clearLastSentMultipartTextMessageParams()
        log.add("SMS to $to: ${parts.joinToString("")}" +
            (if (parts.size > 1) " (${parts.size} parts)" else "") +
            (if (network != Activity.RESULT_OK) " -> network error $network" else ""))
        intents.forEach { it.send(app, network, null) }
        return true
    }

    private fun workPending(): Boolean =
        WorkManager.getInstance(app).getWorkInfos(
            WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING),
        ).get().any { it.state == WorkInfo.State.RUNNING || it.nextScheduleTimeMillis <= now() }

    private fun record() {
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        posted.lastOrNull()?.takeIf { it !== lastNotification }?.let {
            lastNotification = it
            log.add("notification: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        while (true) {
            val started = shadowOf(activity).nextStartedActivity ?: break
            if (started.action != PackageManager.ACTION_REQUEST_PERMISSIONS) log.add("opened: $started")
        }
    }
}
