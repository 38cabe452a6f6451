/*
 * Stand-in for Tauri's Android library (not served by any reachable registry): the state of a
 * permission alias, as Plugin.getPermissionState reads it from the activity.
 */
package app.tauri

enum class PermissionState {
    GRANTED,
    DENIED,
}
