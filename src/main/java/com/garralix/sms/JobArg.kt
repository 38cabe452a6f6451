/*
 * Tauri invoke argument holding one job's id, recipient, text, times and label.
 */
package com.garralix.sms

import app.tauri.annotation.InvokeArg

@InvokeArg
class JobArg {
    var id: String = ""
    var to: String = ""
    var text: String = ""
    var at: Long = 0L
    var until: Long = 0L
    var label: String = ""
}
