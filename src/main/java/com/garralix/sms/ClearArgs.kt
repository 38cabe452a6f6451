/*
 * Tauri invoke argument with the id of the job to cancel; null, the default, means every queued
 * job.
 */
package com.garralix.sms

import app.tauri.annotation.InvokeArg

@InvokeArg
class ClearArgs {
    var id: String? = null
}
