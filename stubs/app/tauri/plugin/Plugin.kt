/*
 * Stand-in for Tauri's Android library (not served by any reachable registry): the base class of a
 * plugin. Permission aliases come from the subclass's @TauriPlugin annotation and their state from
 * the activity. A request asks the activity; when the host hands the answer back through
 * onRequestPermissionsResult, the named (@PermissionCallback) method runs with the same invoke.
 */
package app.tauri.plugin

import android.app.Activity
import android.content.pm.PackageManager
import android.webkit.WebView
import app.tauri.PermissionState
import app.tauri.annotation.TauriPlugin

abstract class Plugin(private val activity: Activity) {

    private val pending = mutableMapOf<Int, Pair<Invoke, String>>()
    private var nextRequestCode = 1

    open fun load(webView: WebView) {}

    private fun permissions(alias: String): Array<String> =
        javaClass.getAnnotation(TauriPlugin::class.java)!!.permissions
            .first { it.alias == alias }.strings

    fun getPermissionState(alias: String): PermissionState =
        if (permissions(alias).all {
                activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
            }
        ) PermissionState.GRANTED else PermissionState.DENIED

    fun requestPermissionForAlias(alias: String, invoke: Invoke, callbackName: String) {
        val requestCode = nextRequestCode++
        pending[requestCode] = invoke to callbackName
        activity.requestPermissions(permissions(alias), requestCode)
    }

    /** The host passes the activity's permission answer on, as Tauri's activity does. */
    fun onRequestPermissionsResult(requestCode: Int) {
        val (invoke, callbackName) = pending.remove(requestCode) ?: return
        val callback = javaClass.getDeclaredMethod(callbackName, Invoke::class.java)
        callback.isAccessible = true
        callback.invoke(this, invoke)
    }
}
