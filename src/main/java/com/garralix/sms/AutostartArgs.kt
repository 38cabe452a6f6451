/*
 * Tauri invoke argument carrying a single ok flag, true by default.
 */
package com.garralix.sms

import app.tauri.annotation.InvokeArg

@InvokeArg
class AutostartArgs {
    var ok: Boolean = true
}
