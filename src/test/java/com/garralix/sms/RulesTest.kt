/*
 * The rules the jobs rest on: which jobs are taken, how the queue keeps them, retries, failure
 * texts, the settings fallback, the network kinds and the brand checks.
 */
package com.garralix.sms

import android.Manifest
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowResolveInfo

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /**
     * Builds one job's JSON by string templating, so id, to and text must not contain quotes or
     * backslashes. until defaults to 0, which is what every job without a deadline uses in these
     * tests.
     */
    private fun job(id: String, to: String, text: String, at: Long, until: Long = 0) =
        """{"id":"$id","to":"$to","text":"$text","at":$at,"until":$until}"""

    /**
     * Reads the job back through a new Store on the same application, so it sees what the plugin
     * saved. first throws if the id is no longer stored.
     */
    private fun stored(host: Host, id: String) = Store(host.app).jobs().first { it.id == id }

    @Test
    fun scheduleSkipsEachInvalidJobAndCleansTheRest() {
        val host = Host()
        val at = host.now() + 60_000
        val longId = "i".repeat(100)
        // Only the last of these seven jobs is valid. The first six have, in order: an empty id, a
        // six-digit number, a number with letters, a blank text, a 1001-character text, and at 0.
        val answer = host.call("schedule", """{"jobs":[
            ${job("", "+15550100001", "Hi", at)},
            ${job("a", "123456", "Hi", at)},
            ${job("b", "call me", "Hi", at)},
            ${job("c", "+15550100001", " ", at)},
            ${job("d", "+15550100001", "x".repeat(1001), at)},
            ${job("e", "+15550100001", "Hi", 0)},
            ${job(longId, "+1 (555) 010-0001", "Hi", at)}]}""")!!
        // Invalid jobs are skipped one by one instead of failing the whole call: the answer counts
        // 1 added and 6 skipped.
        assertEquals("""{"added":1,"skipped":6}""", answer.toString())
        val job = Store(host.app).jobs().single()
        // The 100-character id is stored cut to 80 characters, and "+1 (555) 010-0001" keeps only
        // the plus and the digits.
        assertEquals(80, job.id.length)
        assertEquals("+15550100001", job.to)
    }

    @Test
    fun storeKeepsSentJobsExpiresLateOnesAndDropsFinishedOnesAfterThreeDays() {
        val host = Host()
        val store = Store(host.app)
        val now = host.now()
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        val day = 24 * 60 * 60 * 1000L
        // Every field except id, at, until, state and doneAt is fixed; tries is 0.
        fun job(id: String, at: Long, until: Long, state: String, doneAt: Long) =
            Store.Job(id, "+15550100001", "Hi", at, until, "", state, 0, doneAt, "")
        store.add(listOf(job("sent", now, 0, "sent", now - 1), job("old", now, 0, "failed", now - 3 * day)))
        // "late" is past its deadline (now-1), so due() marks it expired instead of returning it.
        store.add(listOf(job("late", now - 2, now - 1, "queued", 0), job("due", now, 0, "queued", 0)))
        // These are added out of order so that nextAt has to pick the earliest time, not the first
        // one added.
        store.add(listOf(job("later", now + 2, 0, "queued", 0), job("soon", now + 1, 0, "queued", 0)))
        // An id that is already stored is refused even though this copy is queued, and the stored
        // "sent" job keeps its state.
        assertEquals(0, store.add(listOf(job("sent", now, 0, "queued", 0))))
        // "sent" is also at now but is not queued, and "soon" and "later" are still in the future,
        // so only "due" comes back.
        assertEquals(listOf("due"), store.due(now).map { it.id })
        assertEquals("expired", stored(host, "late").state)
        assertEquals("", stored(host, "late").text)
        assertEquals("sent", stored(host, "sent").state)
        assertEquals("", stored(host, "sent").text)
        assertFalse(store.jobs().any { it.id == "old" })
        // due() does not change "due", so it is still the earliest queued job. Once it is
        // cancelled, the next one is "soon" at now+1.
        assertEquals(now, store.nextAt())
        assertEquals(1, store.cancel("due"))
        // Cancelling a job that was already sent counts 0.
        assertEquals(0, store.cancel("sent"))
        assertEquals(now + 1, store.nextAt())
    }

    @Test
    fun aFailedJobIsRetriedTenMinutesLaterUntilItsTriesOrDeadlineRunOut() {
        // Granted before Host is built, so the jobs that are due can be sent during the schedule
        // call itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS)
        val host = Host()
        // A non-OK code, so every part sent from now on fails.
        host.network = 1
        val now = host.now()
        host.call("schedule", """{"jobs":[${job("a", "+15550100001", "Hi", now)},
            ${job("b", "+15550100002", "Hi", now, now + 5 * 60_000)}]}""")
        // b's deadline is 5 minutes away, before the 10-minute retry would come, so b fails at
        // once.
        assertEquals("failed", stored(host, "b").state)
        val a = stored(host, "a")
        assertEquals("queued", a.state)
        assertEquals(1, a.tries)
        assertEquals(now + 10 * 60_000, a.at)
        assertEquals("the phone company refused the SMS (credit / SMS in your plan?)", a.error)
        // The retries at now+10 and now+20 minutes also fail. That makes 3 tries in total, after
        // which a is failed for good and the failure notification is posted. advance also runs a
        // task that falls exactly at the end.
        host.advance(20 * 60_000)
        assertEquals("failed", stored(host, "a").state)
        assertEquals(3, stored(host, "a").tries)
        assertEquals("notification: 1 reminder could NOT be sent. Open the app to see why.", host.log.last())
    }

    @Test
    fun sendNowExplainsRefusalsAndFailures() {
        val host = Host()
        fun send(text: String = "Hi") =
            host.call("sendNow", """{"to":"+15550100001","text":"$text"}""")!!.getString("error")
        // Without SEND_SMS the refusal is answered before anything is sent.
        assertEquals("the app is not allowed to send SMS yet (tap Allow SMS)", send())
        assertEquals(
            "phone number or message missing",
            host.call("sendNow", """{"to":"555","text":"Hi"}""")!!.getString("error"),
        )
        assertTrue(host.log.isEmpty())
        shadowOf(host.app).grantPermissions(Manifest.permission.SEND_SMS)
        host.network = 4
        assertEquals("no phone signal", send())
        host.network = 99
        assertEquals("SMS not sent (code 99)", send())
        host.network = android.app.Activity.RESULT_OK
        // A 200-character text goes out as two parts, which Host logs with the " (2 parts)"
        // suffix; on success the error is empty.
        assertEquals("", send("x".repeat(200)))
        assertTrue(host.log.last(), host.log.last().endsWith(" (2 parts)"))
    }

    @Test
    fun openSettingsFallsBackToTheAppDetailsPage() {
        val host = Host()
        // Makes starting an activity that nothing resolves fail, so the first openSettings call
        // finds no page and answers false.
        shadowOf(host.app).checkActivities(true)
        assertFalse(host.call("openSettings", """{"which":"battery"}""")!!.getBoolean("opened"))
        shadowOf(host.app.packageManager).addResolveInfoForIntent(
            Vendor.appSettingsIntent(host.activity),
            ShadowResolveInfo.newResolveInfo("Settings", "com.android.settings", "AppDetails"),
        )
        // Once only the app-details intent resolves, that page opens and the answer marks it as a
        // fallback.
        assertEquals(
            """{"opened":true,"fallback":true}""",
            host.call("openSettings", """{"which":"battery"}""").toString(),
        )
        assertTrue(host.log.last(), host.log.last().contains(Settings.ACTION_APPLICATION_DETAILS_SETTINGS))
    }

    @Test
    fun wifiSecurityTellsWiredOpenUnknownAndOtherNetworks() {
        val host = Host()
        fun kind() = host.call("wifiSecurity")!!.getString("security")
        // The default active network has no Wi-Fi transport.
        assertEquals("not-wifi", kind())
        val open = WifiInfo.Builder().build()
        open.setCurrentSecurityType(WifiInfo.SECURITY_TYPE_OPEN)
        SmsPluginTest.wifiCaps(host, open)
        assertEquals("open", kind())
        // A Wi-Fi network with no transport info gives "unknown".
        SmsPluginTest.wifiCaps(host, null)
        assertEquals("unknown", kind())
        // With Ethernet added on top of Wi-Fi, "wired" wins over the open Wi-Fi security.
        SmsPluginTest.wifiCaps(host, open, NetworkCapabilities.TRANSPORT_ETHERNET)
        assertEquals("wired", kind())
    }

    @Test
    fun onlyKnownBrandsGetTheAutostartCheck() {
        val host = Host()
        // Changed after Host is built; status still reports Google, so the brand is read at call
        // time.
        ShadowBuild.setManufacturer("Google")
        val status = host.call("status")!!
        // Google gets 7 checks, one fewer than the 8 that Xiaomi gets in SmsPluginTest.
        assertEquals(7, status.getJSONArray("checks").length())
        assertEquals("Google", status.getString("brand"))
        assertFalse(status.getBoolean("needsAutostart"))
        ShadowBuild.setManufacturer("SAMSUNG")
        // The upper-case manufacturer is matched and shown as "Samsung", and the hint names that
        // brand's setting.
        assertEquals("Samsung", Vendor.brandName())
        assertTrue(Vendor.hint().contains("Never sleeping apps"))
    }
}
