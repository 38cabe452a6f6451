/*
 * Receives the alarm that Scheduler sets for the earliest pending reminder and starts a sweep.
 */
package com.garralix.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The alarm has fired: send whatever is due now. */
class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Scheduler.runNow(context)
    }
}
