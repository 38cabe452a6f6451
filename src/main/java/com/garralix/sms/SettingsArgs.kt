/*
 * Tauri invoke argument with one string field, `which`, defaulting to "app".
 */
package com.garralix.sms

import app.tauri.annotation.InvokeArg

@InvokeArg
class SettingsArgs {
    var which: String = "app"
}
