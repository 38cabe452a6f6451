/*
 * Bridges frontend commands to Android SMS sending, job scheduling and device settings, and
 * answers each command with one JSON string through answer. Job lists from the frontend are
 * cleaned and validated here, handed to Store, and then Scheduler.schedule runs, plus
 * Scheduler.runNow when a job is already due. sendNow skips the store: it calls SmsSender on a
 * worker thread and resolves with that result. Permission requests chain through two callbacks, so
 * one invoke ends with a single answer. The other commands read Health, Vendor and the
 * connectivity service to report status, open settings pages or describe the current network.
 */
package com.garralix.sms

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiInfo
import android.os.Build
import android.provider.Settings
import android.webkit.WebView
import app.tauri.PermissionState
import app.tauri.annotation.Command
import app.tauri.annotation.Permission
import app.tauri.annotation.PermissionCallback
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every command answers one JSON string (in the JSObject field "json")
 * so the frontend reads known fields.
 */
@TauriPlugin(
    permissions = [
        Permission(alias = "sms", strings = [Manifest.permission.SEND_SMS]),
        Permission(
            alias = "notify",
            strings = [Manifest.permission.POST_NOTIFICATIONS],
        ),
    ],
)
/**
 * The activity is the context for every Store, Scheduler, Health and Vendor call and starts the
 * settings pages; each command builds a fresh Store from it instead of keeping one in a field.
 */
class SmsPlugin(private val activity: Activity) : Plugin(activity) {

    override fun load(webView: WebView) {
        super.load(webView)

        // Re-arm the schedule on every app start.
        try {
            // Any exception from either Scheduler call is swallowed, so a scheduling failure never
            // stops the plugin from loading.
            Scheduler.schedule(activity)
            Scheduler.runNow(activity)
        } catch (e: Exception) {
        }
    }

    /**
     * Each code path in the commands below calls this once, so the frontend always finds its data
     * as JSON text under the key "json".
     */
    private fun answer(invoke: Invoke, json: JSONObject) {
        val ret = JSObject()
        ret.put("json", json.toString())
        invoke.resolve(ret)
    }

    @Command
    fun status(invoke: Invoke) {
        // The job list and nextAt come from the same Store instance, and each job is sent in the
        // form toPublicJson gives.
        val store = Store(activity)
        val jobs = JSONArray()
        store.jobs().forEach { jobs.put(it.toPublicJson()) }
        answer(invoke, JSONObject()
            .put("android", true)
            .put("sdk", Build.VERSION.SDK_INT)
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("smsAllowed", Health.smsAllowed(activity))
            .put("checks", Health.checks(activity))
            .put("brand", Vendor.brandName())
            .put("needsAutostart", Vendor.needsAutostart())
            .put("autostartHint", Vendor.hint())
            .put("jobs", jobs)
            .put("nextAt", store.nextAt()))
    }

    // --- Job transfer from the frontend ----------------------------------

    private val numberPattern = Regex("^\\+?[0-9]{7,15}$")

    @Command
    fun schedule(invoke: Invoke) {
        // Each job is checked on its own, so a bad job only raises skipped and never fails the
        // whole call.
        val args = invoke.parseArgs(ScheduleArgs::class.java)
        val valid = mutableListOf<Store.Job>()
        var skipped = 0
        for (j in args.jobs) {
            // Spaces, parentheses, dots and hyphens are stripped before matching numberPattern,
            // which allows an optional plus and then 7 to 15 digits: "+1 (555) 123-4567" becomes
            // "+15551234567", which has 11 digits and passes, while letters or fewer than 7 digits
            // mean the job is skipped.
            val number = j.to.replace(Regex("[\\s().-]"), "")
            // A job is rejected for an empty id, a bad number, blank text, text over 1000
            // characters, or a time of zero or less; until is not checked.
            if (
                j.id.isEmpty() ||
                !numberPattern.matches(number) ||
                j.text.isBlank() ||
                j.text.length > 1000 ||
                j.at <= 0
            ) {
                skipped++
                continue
            }
            // A stored job gets the cleaned number, has its id and label cut to 80 characters,
            // starts as "queued", and takes zeros and an empty string for the last three fields.
            valid.add(
                Store.Job(
                    j.id.take(80),
                    number,
                    j.text,
                    j.at,
                    j.until,
                    j.label.take(80),
                    "queued",
                    0,
                    0L,
                    "",
                ),
            )
        }
        // added is whatever Store.add returns and is reported beside skipped, which counts only
        // the jobs rejected above.
        val added = Store(activity).add(valid)
        // Scheduler.schedule runs after the store write on every call, even when no job was valid.
        Scheduler.schedule(activity)
        // If something is already overdue, try sending it right now.
        if (valid.any { it.at <= System.currentTimeMillis() }) {
            Scheduler.runNow(activity)
        }
        answer(invoke, JSONObject().put("added", added).put("skipped", skipped))
    }

    /**
     * Send one SMS immediately and wait for the result.
     */
    @Command
    fun sendNow(invoke: Invoke) {
        // The same cleaning and numberPattern as in schedule apply here, but there is no length
        // limit on the text.
        val args = invoke.parseArgs(SendNowArgs::class.java)
        val number = args.to.replace(Regex("[\\s().-]"), "")
        if (!numberPattern.matches(number) || args.text.isBlank()) {
            answer(invoke, JSONObject().put("ok", false)
                .put("error", "phone number or message missing"))
            return
        }
        // Permission is checked before the thread starts, so a refusal is answered at once and
        // nothing is sent.
        if (!Health.smsAllowed(activity)) {
            answer(invoke, JSONObject().put("ok", false)
                .put("error", "the app is not allowed to send SMS yet (tap Allow SMS)"))
            return
        }
        // Off the main thread: we wait for the send confirmation here.
        Thread {
            // The application context goes to SmsSender. A null result means success, which gives
            // ok true and an empty error, and the invoke is resolved from this worker thread.
            val err = SmsSender.send(activity.applicationContext, number, args.text)
            answer(invoke, JSONObject().put("ok", err == null).put("error", err ?: ""))
        }.start()
    }

    // --- Maintenance -------------------------------------------------------

    @Command
    fun clear(invoke: Invoke) {
        // The id goes to Store.cancel as given, and Scheduler.schedule runs after every cancel,
        // just as after every schedule command.
        val args = invoke.parseArgs(ClearArgs::class.java)
        val cancelled = Store(activity).cancel(args.id)
        Scheduler.schedule(activity)
        answer(invoke, JSONObject().put("cancelled", cancelled))
    }

    // --- Permissions ---------------------------------------------------------

    /// Asks for SMS first, then (Android 13+) notifications, and answers with
    /// what is granted afterwards.
    @Command
    fun askPermission(invoke: Invoke) {
        // If SMS is already granted, no dialog is shown and the flow goes straight to
        // notifications; otherwise smsPermissionCallback picks it up again with the same invoke.
        if (getPermissionState("sms") != PermissionState.GRANTED) {
            requestPermissionForAlias("sms", invoke, "smsPermissionCallback")
        } else {
            askNotifications(invoke)
        }
    }

    /**
     * This runs whether SMS was granted or refused, because the final answer reports the real
     * state.
     */
    @PermissionCallback
    private fun smsPermissionCallback(invoke: Invoke) {
        askNotifications(invoke)
    }

    private fun askNotifications(invoke: Invoke) {
        // Before Android 13 (API 33) notifications need no runtime permission, so the request is
        // skipped there.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            getPermissionState("notify") != PermissionState.GRANTED
        ) {
            requestPermissionForAlias("notify", invoke, "notifyPermissionCallback")
        } else {
            permissionAnswer(invoke)
        }
    }

    @PermissionCallback
    private fun notifyPermissionCallback(invoke: Invoke) {
        permissionAnswer(invoke)
    }

    private fun permissionAnswer(invoke: Invoke) {
        // notify is true below 33 for the same reason. From 33 up it is read from the system, so a
        // refused dialog gives false.
        val notify = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        answer(invoke, JSONObject()
            .put("sms", Health.smsAllowed(activity))
            .put("notify", notify))
    }

    // --- Settings pages --------------------------------------------------------

    @Command
    fun openSettings(invoke: Invoke) {
        val args = invoke.parseArgs(SettingsArgs::class.java)
        // Any which other than "battery" or "autostart", an unknown value included, opens the app
        // details page.
        val intent = when (args.which) {
            "battery" -> Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:${activity.packageName}"),
            )
            "autostart" -> Vendor.autostartIntent(activity)
            else -> Vendor.appSettingsIntent(activity)
        }
        try {
            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            answer(invoke, JSONObject().put("opened", true))
        } catch (e: Exception) {
            // Some vendor intents don't exist on every brand version: fall
            // back to the ordinary app details page.
            try {
                // The fallback is tried after any exception, also for "battery". If it fails as
                // well, the answer is opened false with the second exception's message.
                activity.startActivity(
                    Vendor.appSettingsIntent(activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
                answer(invoke, JSONObject().put("opened", true).put("fallback", true))
            } catch (e2: Exception) {
                answer(invoke, JSONObject().put("opened", false)
                    .put("error", e2.message ?: ""))
            }
        }
    }

    /** Remembers the user's answer to the auto-start question. */
    @Command
    fun setAutostart(invoke: Invoke) {
        val args = invoke.parseArgs(AutostartArgs::class.java)
        // The value is stored as given, and the answer is ok true whatever it was.
        Store(activity).autostartConfirmed = args.ok
        answer(invoke, JSONObject().put("ok", true))
    }

    /**
     * Reports the kind of the active network: "wired", "not-wifi", or for
     * Wi-Fi "open" (open, WEP or OWE), "secure" or "unknown".
     */
    @Command
    fun wifiSecurity(invoke: Invoke) {
        val json = JSONObject()
        try {
            // Only the active network is inspected. With no active network caps is null and the
            // result is "not-wifi".
            val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager
            val caps =
                cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
            val kind = when {
                caps == null -> "not-wifi"
                // Ethernet is tested before Wi-Fi, so a network with both transports reports
                // "wired".
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "wired"
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "not-wifi"
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                    // If transportInfo is not a WifiInfo or the type is unknown, the result is
                    // "unknown". Any type other than open, WEP, OWE and unknown, such as WPA2 or
                    // WPA3, counts as "secure".
                    val wifiInfo = caps.transportInfo as? WifiInfo
                    val type = wifiInfo?.currentSecurityType
                        ?: WifiInfo.SECURITY_TYPE_UNKNOWN
                    if (type == WifiInfo.SECURITY_TYPE_UNKNOWN) "unknown"
                    else if (
                        type == WifiInfo.SECURITY_TYPE_OPEN ||
                        type == WifiInfo.SECURITY_TYPE_WEP ||
                        type == WifiInfo.SECURITY_TYPE_OWE
                    ) "open"
                    else "secure"
                }
                // Below Android 12 the security type isn't available here.
                else -> "unknown"
            }
            json.put("security", kind).put("sdk", Build.VERSION.SDK_INT)
        } catch (e: Exception) {
            // Any failure still answers with a security field, set to "unknown", along with the
            // exception text.
            json.put("security", "unknown").put("error", e.toString())
        }
        answer(invoke, json)
    }
}
