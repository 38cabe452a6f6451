/*
 * Stand-in for Tauri's Android library (not served by any reachable registry): the JSON object a
 * command answers with.
 */
package app.tauri.plugin

import org.json.JSONObject

class JSObject : JSONObject()
