/*
 * Stand-in for Tauri's Android library (not served by any reachable registry): one call from the
 * frontend, holding its JSON arguments and handing the answer back to whoever made the call.
 */
package app.tauri.plugin

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

class Invoke(private val args: String, private val onResolve: (JSObject) -> Unit) {

    /** Fills the argument class from the call's JSON; fields the class lacks are ignored. */
    fun <T> parseArgs(cls: Class<T>): T = mapper.readValue(args, cls)

    fun resolve(data: JSObject) = onResolve(data)

    private companion object {
        val mapper: ObjectMapper =
            ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }
}
