/*
 * Tauri invoke argument wrapping an array of jobs, empty by default.
 */
package com.garralix.sms

import app.tauri.annotation.InvokeArg

@InvokeArg
class ScheduleArgs {
    var jobs: Array<JobArg> = emptyArray()
}
