/*
 * Builds a list of pass/fail checks on whether this device and app can send SMS and report back,
 * each a JSON object with key, ok, label and fix fields. checks adds them in a fixed order to one
 * JSONArray, and reuses smsAllowed for the SMS permission entry. The autostart entry is added only
 * when Vendor.needsAutostart() is true, so the array holds seven or eight entries.
 */
package com.garralix.sms

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.telephony.TelephonyManager

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import org.json.JSONArray
import org.json.JSONObject

/** Device-health snapshot. */
object Health {

    fun smsAllowed(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) ==
            PackageManager.PERMISSION_GRANTED

    fun checks(context: Context): JSONArray {
        val c = context.applicationContext
        val arr = JSONArray()
        // Local helper that appends one check; fix is passed empty for the phone, airplane and sim
        // checks.
        fun add(key: String, ok: Boolean, label: String, fix: String) {
            arr.put(JSONObject().put("key", key).put("ok", ok).put("label", label).put("fix", fix))
        }

        val tm = c.getSystemService(TelephonyManager::class.java)
        val phone = c.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
        // ok here means "this device can send SMS" (it has a phone function)
        add("phone", phone, "This device can send SMS (has a phone function)", "")
        add("sms", smsAllowed(c), "Allowed to send SMS", "ask")
        // Below API 33 the notification runtime permission does not exist, so only the app-wide
        // notification switch decides this check.
        add(
            "notif",
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED) &&
                NotificationManagerCompat.from(c).areNotificationsEnabled(),
            "Notifications on (to tell you when reminders were sent)",
            "ask",
        )

        val pm = c.getSystemService(PowerManager::class.java)
        // A missing PowerManager counts as not exempt from battery optimizations.
        add(
            "battery",
            pm != null && pm.isIgnoringBatteryOptimizations(c.packageName),
            "Battery saver does not delay the app",
            "battery",
        )

        val am = c.getSystemService(ActivityManager::class.java)
        // isBackgroundRestricted exists only from API 28, so on older versions, or when
        // ActivityManager is missing, this check passes.
        add(
            "bg",
            !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && am != null &&
                am.isBackgroundRestricted),
            "Background activity allowed",
            "app",
        )

        if (Vendor.needsAutostart()) {
            val ok = Store(c).autostartConfirmed
            add("autostart", ok, "Autostart allowed (${Vendor.brandName()})", "autostart")
        }

        // Reads the global airplane-mode setting and treats a missing value as 0, which is off.
        add(
            "airplane",
            Settings.Global.getInt(c.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 0,
            "Airplane mode off",
            "",
        )
        // Depends on phone, so a device without telephony fails this check even if a
        // TelephonyManager is returned.
        add(
            "sim",
            phone && tm != null &&
                tm.simState == TelephonyManager.SIM_STATE_READY,
            "SIM card active",
            "",
        )

        return arr
    }
}
