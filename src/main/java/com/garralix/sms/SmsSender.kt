/*
 * Sends a text to one number through the SmsManager for the default SMS SIM and turns the per-part
 * sent results into one outcome. send splits the text and registers a receiver for its own sent
 * broadcasts. It then gives the manager one PendingIntent per part and blocks on a latch until
 * every part has reported or 90 seconds pass. smsManager chooses the manager, describe turns
 * failure codes into readable text, and the receiver is unregistered before send returns.
 */
package com.garralix.sms

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Sends one SMS and waits for the result.
 */
object SmsSender {

    /**
     * All sends share this action. The token in the extras, not the action, tells concurrent sends
     * apart, and setPackage keeps the broadcast inside this app.
     */
    private const val ACTION_SENT = "com.garralix.sms.SENT"

    /// Blocks the calling thread until the phone has answered (or something
    /// goes wrong). Returns null on success, otherwise a short human-readable
    /// explanation.
    fun send(context: Context, phone: String, text: String): String? {
        // Any failure to get a manager, including a null caught by !!, returns here before a
        // receiver is registered.
        val manager = try {
            smsManager(context)
        } catch (e: Exception) {
            return "this device cannot send SMS (no phone function)"
        }
        // The latch counts one per part: a text split into 3 parts needs 3 callbacks before await
        // returns.
        val parts = manager.divideMessage(text)
        val latch = CountDownLatch(parts.size)
        // Callbacks are delivered on the main thread while the caller waits, hence the
        // synchronized list. For the same reason send must not run on the main thread, or no
        // callback could arrive before the timeout.
        val errors = Collections.synchronizedList(mutableListOf<String>())
        // Accept only this send's own callbacks: a token in the extras, and
        // request codes derived from it keep the PendingIntents apart.
        val token = UUID.randomUUID().toString()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                if (i.getStringExtra("token") != token) return
                // A failed part still counts down, so one failure does not wait out the 90
                // seconds.
                if (resultCode != Activity.RESULT_OK) errors.add(describe(resultCode))
                latch.countDown()
            }
        }
        // The receiver is registered before any message goes out so no callback can be missed.
        // RECEIVER_NOT_EXPORTED keeps other apps from reaching it.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(ACTION_SENT),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        return try {
            val intents = ArrayList<PendingIntent>(parts.size)
            for (i in parts.indices) {
                val intent = Intent(ACTION_SENT)
                    .setPackage(context.packageName)
                    .putExtra("token", token)
                // With the same intent and request code the system would return one shared
                // PendingIntent for all parts, so the codes token.hashCode()+i differ per part,
                // and FLAG_ONE_SHOT lets each one fire only once.
                intents.add(
                    PendingIntent.getBroadcast(
                        context,
                        token.hashCode() + i,
                        intent,
                        PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE,
                    ),
                )
            }
            if (parts.size == 1) {
                manager.sendTextMessage(phone, null, parts[0], intents[0], null)
            } else {
                manager.sendMultipartTextMessage(phone, null, parts, intents, null)
            }
            // Wait up to 90 s for the phone to confirm every part.
            if (!latch.await(90, TimeUnit.SECONDS)) {
                "the phone did not confirm sending within 90 seconds"
            } else {
                // If several parts failed, only the first error recorded is returned.
                errors.firstOrNull()
            }
        } catch (e: SecurityException) {
            "the app is not allowed to send SMS (open Phone SMS sender and tap Allow SMS)"
        } catch (e: Exception) {
            "sending error: ${e.message ?: e.javaClass.simpleName}"
        } finally {
            // This runs on every path, the timeout included, and a callback that comes in after
            // this point is no longer received.
            try { context.unregisterReceiver(receiver) } catch (_: Exception) {}
        }
    }

    // --- SIM selection --------------------------------------------------------
    //
    // Use the default SMS SIM explicitly when one is set, instead of the bare
    // default manager.

    private fun smsManager(context: Context): SmsManager {
        // INVALID_SUBSCRIPTION_ID means no default SMS SIM is chosen, and in that case the plain
        // manager is used.
        val subId = SubscriptionManager.getDefaultSmsSubscriptionId()
        val base = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(SmsManager::class.java)!!
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getDefault()!!
        }
        if (subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            return base // no default SMS SIM set -> device default
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            base.createForSubscriptionId(subId)!!
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getSmsManagerForSubscriptionId(subId)!!
        }
    }

    // --- Error texts ------------------------------------------------------------

    private fun describe(code: Int): String = when (code) {
        // Any code not listed here, say N, gives "SMS not sent (code N)".
        SmsManager.RESULT_ERROR_RADIO_OFF -> "the phone is in airplane mode"
        SmsManager.RESULT_ERROR_NO_SERVICE -> "no phone signal"
        SmsManager.RESULT_ERROR_NULL_PDU -> "invalid message"
        SmsManager.RESULT_ERROR_GENERIC_FAILURE ->
            "the phone company refused the SMS (credit / SMS in your plan?)"
        else -> "SMS not sent (code $code)"
    }
}
