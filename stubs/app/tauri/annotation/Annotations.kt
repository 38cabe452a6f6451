/*
 * Stand-in for Tauri's Android library (not served by any reachable registry): the annotations
 * that mark a plugin, its permission aliases, its commands, permission callbacks and argument
 * classes. All are kept at run time; Plugin reads TauriPlugin and PermissionCallback.
 */
package app.tauri.annotation

@Target(AnnotationTarget.CLASS)
annotation class TauriPlugin(val permissions: Array<Permission> = [])

annotation class Permission(val alias: String, val strings: Array<String>)

@Target(AnnotationTarget.FUNCTION)
annotation class Command

@Target(AnnotationTarget.FUNCTION)
annotation class PermissionCallback

@Target(AnnotationTarget.CLASS)
annotation class InvokeArg
