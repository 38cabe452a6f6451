/*
 * One test for each job of the plugin, each started as Tauri starts it (Host).
 */
package com.garralix.sms

import android.Manifest
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Host starts as a Xiaomi phone, which the check count and the autostart-page test rely on.
 */
@RunWith(RobolectricTestRunner::class)
class SmsPluginTest {

    /**
     * Called before Host is built, so sending is allowed from the moment the plugin loads.
     */
    private fun allowSms() =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS)

    /**
     * The number is punctuated on purpose, and the logs show it sent as "+15550100001".
     */
    private fun job(id: String, at: Long) =
        """{"id":"$id","to":"+1 (555) 010-0001","text":"Reminder $id","at":$at}"""

    private fun checkOk(host: Host, key: String): Boolean {
        val checks = host.call("status")!!.getJSONArray("checks")
        // Finds the check by key in a fresh status answer; first throws if that key is missing.
        return (0 until checks.length()).map { checks.getJSONObject(it) }
            .first { it.getString("key") == key }.getBoolean("ok")
    }

    @Test
    fun loadSendsWhatIsAlreadyDue() {
        allowSms()
        val app = RuntimeEnvironment.getApplication()
        // at 1 is long past, and the job is stored before the plugin exists, so only load can send
        // it. log[0] is the SMS sent while Host was being built.
        Store(app).add(listOf(Store.Job("a", "+15550100001", "Hi", 1L, 0L, "", "queued", 0, 0L, "")))
        val host = Host()
        assertEquals("SMS to +15550100001: Hi", host.log[0])
        assertEquals("sent", Store(app).jobs()[0].state)
    }

    @Test
    fun statusShowsJobsMaskedWithoutText() {
        // Without SEND_SMS nothing is sent, so the job stays queued and its time is the status's
        // nextAt.
        val host = Host()
        val at = host.now() + 60_000
        host.call("schedule", """{"jobs":[${job("a", at)}]}""")
        val status = host.call("status")!!
        val job = status.getJSONArray("jobs").getJSONObject(0)
        // Only the last three digits of "+15550100001" show, after three dots.
        assertEquals("•••001", job.getString("to"))
        assertFalse(job.has("text"))
        assertEquals(at, status.getLong("nextAt"))
        assertEquals(8, status.getJSONArray("checks").length())
    }

    @Test
    fun scheduleSendsWhatIsDueAtOnceAndTheRestWhenTheAlarmFires() {
        allowSms()
        val host = Host()
        val now = host.now()
        // a is 1 ms overdue and goes out during the call; b is one minute away.
        val answer = host.call("schedule", """{"jobs":[${job("a", now - 1)},${job("b", now + 60_000)}]}""")!!
        assertEquals(2, answer.getInt("added"))
        // Exactly these two log lines appear, so b was not sent early.
        assertEquals(listOf("SMS to +15550100001: Reminder a", "notification: 1 reminder sent."), host.log)
        host.log.clear()
        // Only the alarm is left to wake the phone.
        WorkManager.getInstance(host.app).cancelUniqueWork("slpa-sms-timer").result.get()
        // With the WorkManager timer cancelled, nothing fires in the first 59 s. The alarm for b
        // fires when the last second passes.
        host.advance(59_000)
        assertTrue(host.log.isEmpty())
        host.advance(1_000)
        assertEquals("SMS to +15550100001: Reminder b", host.log[0])
    }

    @Test
    fun sendNowSendsAtOnce() {
        allowSms()
        val host = Host()
        val answer = host.call("sendNow", """{"to":"+15550100001","text":"Hello"}""")!!
        // A successful send answers ok with an empty error.
        assertEquals("""{"ok":true,"error":""}""", answer.toString())
        assertEquals(listOf("SMS to +15550100001: Hello"), host.log)
    }

    @Test
    fun clearCancelsOneJobOrAllQueued() {
        val host = Host()
        val at = host.now() + 60_000
        host.call("schedule", """{"jobs":[${job("a", at)},${job("b", at)},${job("c", at)}]}""")
        // Clearing one id cancels 1 job, and clearing without an id cancels the 2 still queued.
        assertEquals(1, host.call("clear", """{"id":"a"}""")!!.getInt("cancelled"))
        assertEquals(2, host.call("clear")!!.getInt("cancelled"))
        val jobs = Store(host.app).jobs()
        // Cancelled jobs have their text emptied, and nextAt falls to 0 once nothing is queued.
        assertTrue(jobs.all { it.state == "cancelled" && it.text == "" })
        assertEquals(0L, host.call("status")!!.getLong("nextAt"))
    }

    @Test
    fun askPermissionAsksForSmsThenNotifications() {
        val host = Host()
        // Null means the SMS dialog is open. Granting it opens the notification dialog, and
        // refusing that one gives the final answer.
        assertNull(host.call("askPermission"))
        assertNull(host.permission(true))
        assertEquals("""{"sms":true,"notify":false}""", host.permission(false).toString())
        // SMS is granted now, so only notifications are asked for.
        assertNull(host.call("askPermission"))
        assertEquals(
            listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(host.activity).lastRequestedPermission.requestedPermissions.toList(),
        )
    }

    @Test
    fun openSettingsOpensTheBrandsAutostartPage() {
        val host = Host()
        assertEquals("""{"opened":true}""", host.call("openSettings", """{"which":"autostart"}""").toString())
        assertTrue(host.log[0], host.log[0].contains("com.miui.securitycenter"))
    }

    @Test
    fun setAutostartConfirmsTheAutostartCheck() {
        val host = Host()
        // The autostart check stays false until the user confirms it through setAutostart.
        assertFalse(checkOk(host, "autostart"))
        host.call("setAutostart", """{"ok":true}""")
        assertTrue(checkOk(host, "autostart"))
    }

    @Test
    fun wifiSecurityTellsAProtectedWifi() {
        val host = Host()
        val wifi = WifiInfo.Builder().build()
        wifi.setCurrentSecurityType(WifiInfo.SECURITY_TYPE_PSK)
        // A PSK Wi-Fi counts as "secure".
        wifiCaps(host, wifi)
        assertEquals("secure", host.call("wifiSecurity")!!.getString("security"))
    }

    companion object {
        /** Makes the active network a Wi-Fi one with this transport info. */
        fun wifiCaps(host: Host, info: WifiInfo?, vararg more: Int) {
            // Replaces the capabilities of the current active network, so the next wifiSecurity
            // call reads these.
            val cm = host.app.getSystemService(ConnectivityManager::class.java)!!
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            // Extra transports are added next to Wi-Fi, as RulesTest does with Ethernet.
            more.forEach { shadowOf(caps).addTransportType(it) }
            // With null, no transport info is set, which RulesTest reads as "unknown".
            if (info != null) shadowOf(caps).setTransportInfo(info)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }
    }
}
