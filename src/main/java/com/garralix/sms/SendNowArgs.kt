/*
 * Tauri invoke argument with a recipient and text, both empty by default.
 */
package com.garralix.sms

import app.tauri.annotation.InvokeArg

@InvokeArg
class SendNowArgs {
    var to: String = ""
    var text: String = ""
}
